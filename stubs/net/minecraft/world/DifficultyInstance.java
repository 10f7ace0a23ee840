// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: local difficulty at a position.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty difficulty;
    private final float effective;

    public DifficultyInstance(Difficulty difficulty, float effective) {
        this.difficulty = difficulty;
        this.effective = effective;
    }

    @Override
    public String toString() {
        return difficulty + " " + effective;
    }
}
