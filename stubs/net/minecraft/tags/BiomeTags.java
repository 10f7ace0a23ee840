// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: the vanilla biome tags the code checks, with their member biome ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Members are fixed here; Minecraft loads tags from data packs.
 */
public final class BiomeTags {
    // IS_FOREST
    public static final TagKey<Biome> f_207611_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_forest"))
            .add("forest", "flower_forest", "birch_forest", "old_growth_birch_forest", "dark_forest", "grove");

    private BiomeTags() {
    }
}
