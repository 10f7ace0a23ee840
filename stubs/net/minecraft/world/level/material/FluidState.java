// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block position.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    public boolean isEmpty() {
        return m_76178_();
    }

    public boolean m_76170_() {
        return fluid.isSource();
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return !m_76178_() && tag.containsValue(fluid);
    }
}
