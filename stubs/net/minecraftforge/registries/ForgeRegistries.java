// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the registries the mod registers into and looks up.
package net.minecraftforge.registries;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Registries.f_256913_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(Registries.f_256840_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(Registries.f_256939_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            new ForgeRegistry<>(ResourceKey.m_135788_(new ResourceLocation("block_entity_type")));
    private static final IForgeRegistry<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            new ForgeRegistry<>(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);

    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));
    }

    /** Host hook: the codec registered for a loot modifier's "type" id. */
    public static Codec<? extends IGlobalLootModifier> lootModifierSerializer(ResourceLocation type) {
        return GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(type);
    }

    /** Forge's registration order: blocks, items, sound events, entity types, block entity types, then the rest. */
    static List<IForgeRegistry<?>> inOrder() {
        return List.of(BLOCKS, ITEMS, SOUND_EVENTS, ENTITY_TYPES, BLOCK_ENTITY_TYPES, GLOBAL_LOOT_MODIFIER_SERIALIZERS);
    }

    @SuppressWarnings("unchecked")
    static <B> IForgeRegistry<B> byKey(ResourceKey<? extends Registry<B>> key) {
        for (IForgeRegistry<?> registry : inOrder()) {
            if (registry.getRegistryKey().equals(key)) {
                return (IForgeRegistry<B>) registry;
            }
        }
        throw new IllegalArgumentException("No registry " + key);
    }
}
