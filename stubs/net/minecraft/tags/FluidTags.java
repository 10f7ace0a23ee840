// Stand-in for Minecraft's net.minecraft.tags.FluidTags: the vanilla fluid tags the code checks, with their member fluid ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Members are fixed here; Minecraft loads tags from data packs.
 */
public final class FluidTags {
    // LAVA
    public static final TagKey<Fluid> f_13132_ =
            TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("lava")).add("lava", "flowing_lava");

    private FluidTags() {
    }
}
