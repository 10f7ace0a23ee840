// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: an integer range block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    protected IntegerProperty(String name, int min, int max) {
        super(name);
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            list.add(i);
        }
        this.values = List.copyOf(list);
    }

    // create
    public static IntegerProperty m_61631_(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> m_6908_() {
        return values;
    }
}
