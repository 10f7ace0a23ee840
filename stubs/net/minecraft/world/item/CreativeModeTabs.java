// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: keys of the vanilla creative tabs the code fills.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));

    // FUNCTIONAL_BLOCKS
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("functional_blocks");
    // TOOLS_AND_UTILITIES
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
    }
}
