// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: per-entity table of defined values with defaults and dirty tracking.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    id = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
        }
        ID_COUNTS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (items.containsKey(accessor.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.m_135015_() + " on " + entity.getClass().getName());
        }
        items.put(accessor.m_135015_(), new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Unknown synched data " + accessor + " on " + entity.getClass().getName());
        }
        return item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            entity.m_7350_(accessor);
        }
    }

    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> list = null;
        for (DataItem<?> item : items.values()) {
            if (!Objects.equals(item.value, item.initial)) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(item.value());
            }
        }
        return list;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), value);
        }
    }

    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
    }
}
