// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: a true/false block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(false, true);

    protected BooleanProperty(String name) {
        super(name);
    }

    // create
    public static BooleanProperty m_61465_(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> m_6908_() {
        return VALUES;
    }
}
