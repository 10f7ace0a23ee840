// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: a block state property over enum constants.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, List<T> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    // create
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> valueClass) {
        return new EnumProperty<>(name, List.of(valueClass.getEnumConstants()));
    }

    @Override
    public List<T> m_6908_() {
        return values;
    }

    @Override
    public String m_6940_(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
