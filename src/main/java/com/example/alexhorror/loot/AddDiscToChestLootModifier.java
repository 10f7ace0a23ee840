/*
 * Adds one null-moon music disc to the loot generated for chest tables, as a Forge global loot
 * modifier. Before the disc is appended, doApply checks these gates in order: the config is
 * enabled, the queried table id exists, its m_135815_ starts with "chests/", the table passes a
 * whitelist, and a random roll is below the configured chance. The whitelist comes from
 * DiscLootConfig, or from the lists decoded by CODEC when both config sets are empty.
 */
package com.example.alexhorror.loot;

import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.registry.ModItems;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class AddDiscToChestLootModifier extends LootModifier {

    /**
     * Both fields are optional: a missing loot_tables decodes as an empty list, and a missing
     * namespaces decodes as just "minecraft".
     */
    public static final Codec<AddDiscToChestLootModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst)
            .and(ResourceLocation.f_135803_.listOf().optionalFieldOf("loot_tables", List.of()).forGetter(m -> ((AddDiscToChestLootModifier) m).lootTables))
            .and(Codec.STRING.listOf().optionalFieldOf("namespaces", List.of("minecraft")).forGetter(m -> List.copyOf(((AddDiscToChestLootModifier) m).namespaces)))
            .apply(inst, AddDiscToChestLootModifier::new));

    private final List<ResourceLocation> lootTables;
    private final Set<String> namespaces;

    public AddDiscToChestLootModifier(LootItemCondition[] conditionsIn, List<ResourceLocation> lootTables, List<String> namespaces) {
        super(conditionsIn);
        // Namespaces are cleaned before storing: null and blank entries are dropped and the rest
        // lowercased with Locale.ROOT, so ["Minecraft", "minecraft", " "] becomes {"minecraft"}.
        this.lootTables = List.copyOf(lootTables);
        Set<String> namespaceSet = new HashSet<>();
        for (String namespace : namespaces) {
            if (namespace != null && !namespace.isBlank()) {
                namespaceSet.add(namespace.toLowerCase(Locale.ROOT));
            }
        }
        this.namespaces = Set.copyOf(namespaceSet);
    }

    @Override
    @NotNull
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        if (!DiscLootConfig.enabled()) {
            return generatedLoot;
        }
        ResourceLocation tableId = context.getQueriedLootTableId();
        if (tableId == null) {
            return generatedLoot;
        }

        // Tables outside the "chests/" prefix are left untouched, even when they are whitelisted.
        if (!tableId.m_135815_().startsWith("chests/")) {
            return generatedLoot;
        }

        // Load config. Fall back to modifier defaults if config empty.
        Set<ResourceLocation> cfgWhitelistTables = DiscLootConfig.whitelistLootTables();
        Set<String> cfgNamespaces = DiscLootConfig.whitelistNamespaces();
        float chance = DiscLootConfig.chance();

        boolean allowedByExactTable = cfgWhitelistTables.contains(tableId);
        // The table's namespace is lowercased before lookup, so config entries only match if they
        // are lowercase too.
        boolean allowedByNamespace = cfgNamespaces.contains(tableId.m_135827_().toLowerCase(Locale.ROOT));

        // If the config whitelists are empty, use the static lists from this modifier instance
        if (cfgWhitelistTables.isEmpty() && cfgNamespaces.isEmpty()) {
            // The fallback runs only when both config sets are empty; if just one is filled, the
            // empty one simply never matches.
            allowedByExactTable = lootTables.contains(tableId);
            allowedByNamespace = namespaces.contains(tableId.m_135827_().toLowerCase(Locale.ROOT));
        }

        if (!allowedByExactTable && !allowedByNamespace) {
            return generatedLoot;
        }
        // The disc is added only when the roll is strictly below chance, so with a chance of 0.25,
        // a roll of 0.1 adds it and a roll of 0.3 does not.
        if (context.m_230907_().m_188501_() >= chance) {
            return generatedLoot;
        }

        ItemStack disc = new ItemStack((ItemLike) ModItems.NULL_MOON_MUSIC_DISC.get(), 1);

        // The disc is appended to the same list that was passed in, which is then returned.
        generatedLoot.add(disc);

        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
