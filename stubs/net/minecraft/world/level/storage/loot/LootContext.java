// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: the roll of one loot table.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final RandomSource random;
    private final ResourceLocation queriedLootTableId;

    public LootContext(RandomSource random, ResourceLocation queriedLootTableId) {
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public RandomSource m_230907_() {
        return random;
    }

    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }
}
