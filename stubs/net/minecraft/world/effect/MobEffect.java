// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a kind of status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId, boolean beneficial) {
        this.descriptionId = descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
