// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind (water, lava, ...).
package net.minecraft.world.level.material;

public class Fluid {
    private final boolean source;
    private final FluidState defaultState;

    Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public FluidState m_76145_() {
        return defaultState;
    }

    boolean isSource() {
        return source;
    }
}
