// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid f_76191_ = register("empty", false);
    public static final Fluid f_76192_ = register("flowing_water", false);
    public static final Fluid f_76193_ = register("water", true);
    public static final Fluid f_76194_ = register("flowing_lava", false);
    public static final Fluid f_76195_ = register("lava", true);

    private Fluids() {
    }

    private static Fluid register(String id, boolean source) {
        return Registry.m_122965_(BuiltInRegistries.FLUID, new ResourceLocation(id), new Fluid(source));
    }
}
