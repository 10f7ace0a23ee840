// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties of an owner and its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableList(properties);
        this.factory = factory;
    }

    // any: the state with every property at its first value
    public S m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.m_6908_().get(0));
        }
        return state(values);
    }

    // getProperty(name)
    @Nullable
    public Property<?> m_61081_(String name) {
        for (Property<?> property : properties) {
            if (property.m_61708_().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public List<Property<?>> properties() {
        return properties;
    }

    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        S existing = states.get(values);
        if (existing != null) {
            return existing;
        }
        Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        S created = factory.apply(owner, copy);
        states.put(copy, created);
        return created;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        // add
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.stream().anyMatch(p -> p.m_61708_().equals(property.m_61708_()))) {
                    throw new IllegalArgumentException("Duplicate property " + property.m_61708_() + " on " + owner);
                }
                properties.add(property);
            }
            return this;
        }

        // create
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties), factory);
        }
    }
}
