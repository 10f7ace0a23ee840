// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the vanilla block tags the code checks, with their member block ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    // LEAVES
    public static final TagKey<Block> f_13035_ = create("leaves", suffixed(WOODS, "_leaves"))
            .add("azalea_leaves", "flowering_azalea_leaves");
    // TRAPDOORS
    public static final TagKey<Block> f_13036_ = create("trapdoors", suffixed(WOODS, "_trapdoor"))
            .add("bamboo_trapdoor", "crimson_trapdoor", "warped_trapdoor", "iron_trapdoor");
    // BEDS
    public static final TagKey<Block> f_13038_ = create("beds", suffixed(COLORS, "_bed"));
    // BASE_STONE_OVERWORLD
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld",
            "stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    // CLIMBABLE
    public static final TagKey<Block> f_13082_ = create("climbable",
            "ladder", "vine", "scaffolding", "weeping_vines", "weeping_vines_plant", "twisting_vines",
            "twisting_vines_plant", "cave_vines", "cave_vines_plant");
    // PLANKS
    public static final TagKey<Block> f_13090_ = create("planks", suffixed(WOODS, "_planks"))
            .add("bamboo_planks", "crimson_planks", "warped_planks");
    // DOORS
    public static final TagKey<Block> f_13103_ = create("doors", suffixed(WOODS, "_door"))
            .add("bamboo_door", "crimson_door", "warped_door", "iron_door");
    // LOGS
    public static final TagKey<Block> f_13106_ = create("logs", suffixed(WOODS, "_log"))
            .add(suffixed(WOODS, "_wood"))
            .add("stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_jungle_log",
                    "stripped_acacia_log", "stripped_dark_oak_log", "stripped_mangrove_log", "stripped_cherry_log",
                    "crimson_stem", "warped_stem");
    // STONE_ORE_REPLACEABLES
    public static final TagKey<Block> f_144266_ = create("stone_ore_replaceables", "stone", "granite", "diorite", "andesite");
    // DEEPSLATE_ORE_REPLACEABLES
    public static final TagKey<Block> f_144267_ = create("deepslate_ore_replaceables", "deepslate", "tuff");
    // MINEABLE_WITH_PICKAXE
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe",
            "stone", "granite", "diorite", "andesite", "cobblestone", "mossy_cobblestone", "deepslate",
            "cobbled_deepslate", "tuff", "calcite", "stone_bricks", "bricks", "netherrack", "obsidian", "sandstone",
            "coal_ore", "iron_ore", "gold_ore", "copper_ore", "redstone_ore", "lapis_ore", "diamond_ore", "emerald_ore",
            "deepslate_coal_ore", "deepslate_iron_ore", "deepslate_gold_ore", "deepslate_copper_ore",
            "deepslate_redstone_ore", "deepslate_lapis_ore", "deepslate_diamond_ore", "deepslate_emerald_ore",
            "furnace", "iron_block", "iron_door", "iron_trapdoor", "iron_bars", "rail", "dropper", "dispenser");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name, String... members) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name)).add(members);
    }

    private static String[] suffixed(String[] prefixes, String suffix) {
        String[] ids = new String[prefixes.length];
        for (int i = 0; i < prefixes.length; i++) {
            ids[i] = prefixes[i] + suffix;
        }
        return ids;
    }
}
