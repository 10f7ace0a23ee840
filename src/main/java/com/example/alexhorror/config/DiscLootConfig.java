/*
 * Declares the mod's server-side config sections (disc chest loot, API keys, burning base event,
 * horror intensity, creator showcase and standalone Alex spotting) in one ForgeConfigSpec and
 * exposes them through static getters. A static initializer pushes and pops one builder section
 * per group and builds SPEC only after every value handle is assigned. The getters read those
 * handles and normalise the raw strings: blank optional keys become null, loot table ids are
 * parsed into a set, and presets are trimmed and case-folded with fixed fallbacks.
 */
package com.example.alexhorror.config;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Static-only holder; the private constructor stops instances, so all state lives in the static
 * value handles below.
 */
public class DiscLootConfig {
    /**
     * The built spec is what gets registered with Forge; every getter reads values held by this
     * spec.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final ForgeConfigSpec.DoubleValue CHANCE;
    /**
     * Both list entries are typed as strings, and the element validator rejects anything that is
     * not a String.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST_NAMESPACES;
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST_LOOT_TABLES;
    private static final ForgeConfigSpec.ConfigValue<String> GROQ_API_KEY_OVERRIDE;
    private static final ForgeConfigSpec.ConfigValue<String> ASSEMBLY_AI_API_KEY_OVERRIDE;
    private static final ForgeConfigSpec.BooleanValue USE_SERVER_API_KEYS_FOR_MULTIPLAYER;
    private static final ForgeConfigSpec.BooleanValue BURNING_BASE_EVENT_ENABLED;
    private static final ForgeConfigSpec.BooleanValue BURNING_BASE_ONCE_PER_WORLD;
    private static final ForgeConfigSpec.ConfigValue<String>  HORROR_INTENSITY;
    private static final ForgeConfigSpec.BooleanValue          CREATOR_SHOWCASE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue          STANDALONE_ALEX_SPOTTING_ENABLED;
    private static final ForgeConfigSpec.ConfigValue<String>   STANDALONE_ALEX_SPOTTING_RARITY;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Each push must be matched by a pop before the next section, so reused key names such as
        // "enabled" resolve to different paths per section.
        builder.push("disc_chest_loot");
        ENABLED = builder.comment("Enable adding the music disc to chest loot").define("enabled", true);
        // Defaults to 0.025, which is roughly one eligible chest in forty.
        CHANCE = builder.comment("How often to add the disc (0=never, 1=always)").defineInRange("chance", 0.025D, 0.0D, 1.0D);
        WHITELIST_NAMESPACES = builder.comment("Which mods' chests can get the disc").defineListAllowEmpty(List.of("whitelist_namespaces"), () -> List.of("minecraft"), o -> o instanceof String);
        WHITELIST_LOOT_TABLES = builder.comment("Specific chests where the disc can appear").defineListAllowEmpty(
                List.of("whitelist_loot_tables"),
                () -> List.of(
                        "minecraft:chests/abandoned_mineshaft",
                        "minecraft:chests/buried_treasure",
                        "minecraft:chests/desert_pyramid",
                        "minecraft:chests/igloo_chest",
                        "minecraft:chests/jungle_temple",
                        "minecraft:chests/nether_bridge",
                        "minecraft:chests/pillager_outpost",
                        "minecraft:chests/shipwreck_supply",
                        "minecraft:chests/simple_dungeon",
                        "minecraft:chests/stronghold_corridor",
                        "minecraft:chests/stronghold_crossing",
                        "minecraft:chests/underwater_ruin_big",
                        "minecraft:chests/underwater_ruin_small",
                        "minecraft:chests/village/village_cartographer",
                        "minecraft:chests/village/village_tannery"
                ),
                o -> o instanceof String);
        // Closes the loot section so the API key values are not nested under it.
        builder.pop();
        builder.push("api_keys");
        // Both key defaults are empty strings, which the getters turn into null.
        GROQ_API_KEY_OVERRIDE = builder.comment("Optional Groq API key for persistent LLM sign responses. Leave blank to disable Groq unless a temporary key, JVM property, or environment variable is provided.").define("groq_api_key", "");
        ASSEMBLY_AI_API_KEY_OVERRIDE = builder.comment("Optional AssemblyAI API key for persistent voice transcription. Leave blank to disable AssemblyAI unless a runtime key is provided.").define("assembly_ai_api_key", "");
        USE_SERVER_API_KEYS_FOR_MULTIPLAYER = builder.comment(
                "If true, the server or LAN host uses the keys above for everyone who joins.",
                "This is the simple setup most servers want: friends do not need to set up their own Groq or AssemblyAI keys.",
                "If false in multiplayer, the host keys are not shared with everyone. Players without a server-side runtime key just get the built-in sign lines and no AssemblyAI transcription."
        ).define("use_server_api_keys_for_multiplayer", true);
        builder.pop();
        builder.push("burning_base_event");
        BURNING_BASE_EVENT_ENABLED = builder.comment("Enable the burning base event.").define("enabled", true);
        BURNING_BASE_ONCE_PER_WORLD = builder.comment("If true, event can happen once per world. If false, it can happen repeatedly.").define("once_per_world", true);
        builder.pop();
        // A single free-form string with no validator, unlike the rarity value below.
        builder.push("horror_intensity");
        HORROR_INTENSITY = builder.comment(
                "Controls how aggressive and frequent Alex's events are.",
                "CALM    — slower buildup, longer silences, good for long multiplayer sessions.",
                "NORMAL  — the default balanced experience.",
                "INTENSE — ~30% faster escalation, narrative gates require only 1 hint.",
                "NIGHTMARE — ~70% faster escalation, compressed for short sessions or YouTubers."
        ).define("preset", "NIGHTMARE");
        builder.pop();
        builder.push("creator_showcase");
        CREATOR_SHOWCASE_ENABLED = builder.comment(
                "[Experimental] Prefer scheduled event families the player has not experienced yet when they are otherwise eligible.",
                "This never bypasses event safety, world-context, cooldown, or narrative requirements."
        ).define("enabled", false);
        builder.pop();
        builder.push("standalone_alex_spotting");
        STANDALONE_ALEX_SPOTTING_ENABLED = builder.comment("Enable standalone Alex spotting controller.").define("enabled", true);
        // The validator trims and lowercases, so " Rare " passes, while "legendary" or a
        // non-string fails.
        STANDALONE_ALEX_SPOTTING_RARITY  = builder.comment(
                "Standalone Alex spotting rarity preset.",
                "Valid values: common, uncommon, rare"
        ).define("rarity", "uncommon", o -> {
            if (o instanceof String s) {
                String normalized = s.trim().toLowerCase(Locale.ROOT);
                return normalized.equals("common") || normalized.equals("uncommon") || normalized.equals("rare");
            }
            return false;
        });
        builder.pop();
        // Built last, after every define call, because values defined after build would not belong
        // to the spec.
        SPEC = builder.build();
    }

    private DiscLootConfig() {}
    public static boolean enabled() { return ENABLED.get(); }
    /**
     * The double from the config is narrowed to float for callers.
     */
    public static float chance() { return CHANCE.get().floatValue(); }

    /**
     * Builds a new set on each call: null or blank entries are skipped and the rest are lowercased
     * without trimming. For example ["Minecraft", "minecraft", ""] yields {"minecraft"}, while "
     * minecraft" keeps its leading space.
     */
    public static Set<String> whitelistNamespaces() {
        Set<String> out = new HashSet<>();
        for (String raw : WHITELIST_NAMESPACES.get()) {
            if (raw == null || raw.isBlank()) continue;
            out.add(raw.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * Delegates to the shared parser, so blank or rejected ids are silently dropped rather than
     * failing the whole list.
     */
    public static Set<ResourceLocation> whitelistLootTables() {
        return parseResourceLocationSet(WHITELIST_LOOT_TABLES.get());
    }

    /**
     * Returns null for an unset or whitespace-only key, so callers can test for null alone.
     */
    public static String groqApiKeyOverride() {
        return normalizedOptionalValue(GROQ_API_KEY_OVERRIDE.get());
    }

    public static String assemblyAiApiKeyOverride() {
        return normalizedOptionalValue(ASSEMBLY_AI_API_KEY_OVERRIDE.get());
    }

    public static boolean useServerApiKeysForMultiplayer() { return USE_SERVER_API_KEYS_FOR_MULTIPLAYER.get(); }

    public static boolean burningBaseEventEnabled() { return BURNING_BASE_EVENT_ENABLED.get(); }
    public static boolean burningBaseOncePerWorld() { return BURNING_BASE_ONCE_PER_WORLD.get(); }

    /**
     * Duplicate ids collapse in the set, and an empty list yields an empty set.
     */
    private static Set<ResourceLocation> parseResourceLocationSet(List<? extends String> values) {
        Set<ResourceLocation> out = new HashSet<>();
        for (String raw : values) {
            if (raw == null || raw.isBlank()) continue;
            // Entries for which this call returns null are left out by the check below.
            ResourceLocation rl = ResourceLocation.m_135820_(raw);
            if (rl != null) out.add(rl);
        }
        return out;
    }

    /**
     * Maps null and whitespace-only input to null and otherwise strips surrounding spaces; for
     * example "  abc  " becomes "abc".
     */
    private static String normalizedOptionalValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Blank falls back to NORMAL; anything else is trimmed and uppercased without checking it
     * against the preset names, so " intense" becomes "INTENSE" and "foo" becomes "FOO".
     */
    public static String  horrorIntensity()          { String raw = HORROR_INTENSITY.get(); return (raw == null || raw.isBlank()) ? "NORMAL" : raw.trim().toUpperCase(Locale.ROOT); }
    public static boolean creatorShowcaseEnabled()   { return CREATOR_SHOWCASE_ENABLED.get(); }

    public static boolean standaloneAlexSpottingEnabled() {
        return STANDALONE_ALEX_SPOTTING_ENABLED.get();
    }

    /**
     * Returns only common, uncommon or rare, re-checking after trimming and lowercasing, so "
     * Common " gives "common".
     */
    public static String standaloneAlexSpottingRarityId() {
        String raw = STANDALONE_ALEX_SPOTTING_RARITY.get();
        // Blank input and any unrecognised id both fall back to "rare", not to the "uncommon"
        // default declared in the spec.
        if (raw == null || raw.isBlank()) return "rare";
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("common") || normalized.equals("uncommon") || normalized.equals("rare")) {
            return normalized;
        }
        return "rare";
    }
}
