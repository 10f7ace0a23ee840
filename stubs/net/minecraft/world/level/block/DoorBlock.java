// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock: a two-block-tall door that opens on its hinge.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    // FACING
    public static final DirectionProperty f_52726_ = BlockStateProperties.f_61374_;
    // OPEN
    public static final BooleanProperty f_52727_ = BlockStateProperties.OPEN;
    // HINGE
    public static final EnumProperty<DoorHingeSide> f_52728_ = EnumProperty.m_61587_("hinge", DoorHingeSide.class);
    // HALF
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    public DoorBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52730_, f_52726_, f_52727_, f_52728_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(f_52726_);
        Direction leaf = !state.m_61143_(f_52727_) ? facing
                : state.m_61143_(f_52728_) == DoorHingeSide.RIGHT ? facing.m_122428_() : facing.m_122427_();
        return panel(leaf.m_122424_(), 3);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        if (state.m_61143_(f_52730_) == DoubleBlockHalf.UPPER) {
            return level.m_8055_(pos.m_7495_()).m_60713_(this);
        }
        return standsOnSturdy(level, pos);
    }
}
