// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared vanilla state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    // HORIZONTAL_FACING
    public static final DirectionProperty f_61374_ = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public static final IntegerProperty ROTATION_16 = IntegerProperty.m_61631_("rotation", 0, 15);

    private BlockStateProperties() {
    }
}
