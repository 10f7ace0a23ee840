// Stand-in for Minecraft's net.minecraft.world.level.block.VineBlock: vines covering some sides of a block space.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    // NORTH
    public static final BooleanProperty f_57834_ = BooleanProperty.m_61465_("north");
    // EAST
    public static final BooleanProperty f_57835_ = BooleanProperty.m_61465_("east");
    // SOUTH
    public static final BooleanProperty f_57836_ = BooleanProperty.m_61465_("south");
    // WEST
    public static final BooleanProperty f_57837_ = BooleanProperty.m_61465_("west");

    public VineBlock(Properties properties) {
        super(properties.noCollision().replaceable());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_57834_, f_57835_, f_57836_, f_57837_);
    }
}
