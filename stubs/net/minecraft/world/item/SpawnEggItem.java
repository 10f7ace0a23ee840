// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: an egg bound to an entity type, indexed by type.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.type = type;
        BY_ID.put(type, this);
    }

    // byId
    @Nullable
    public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) {
        return BY_ID.get(type);
    }

    @Nullable
    public static SpawnEggItem byId(@Nullable EntityType<?> type) {
        return m_43213_(type);
    }

    // getType
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        return type;
    }

    public EntityType<?> getType(@Nullable CompoundTag tag) {
        return m_43228_(tag);
    }
}
