// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    // getName
    public String m_61708_() {
        return name;
    }

    // getPossibleValues
    public abstract List<T> m_6908_();

    // getName(value)
    public String m_6940_(T value) {
        return value.toString();
    }

    // getValue(name): the value with that name, if any
    public Optional<T> m_6215_(String valueName) {
        for (T value : m_6908_()) {
            if (m_6940_(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
