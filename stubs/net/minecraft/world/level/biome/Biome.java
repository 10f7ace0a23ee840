// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a named biome.
package net.minecraft.world.level.biome;

public class Biome {
    private final String name;

    public Biome(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
