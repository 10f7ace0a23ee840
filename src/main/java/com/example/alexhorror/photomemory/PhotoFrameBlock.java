/*
 * Defines a wall-hung frame block that takes a horizontal FACING when placed, keeps a thin shape
 * against the block behind it, and gives way when that support fails. Placement, survival and
 * neighbour updates all treat the support as the block one step opposite FACING. Each placed frame
 * gets a PhotoFrameBlockEntity.
 */
package com.example.alexhorror.photomemory;

import com.example.alexhorror.AlexHorrorMod;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PhotoFrameBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Each shape is a 2-unit slab on the support side, 1 to 15 tall, spanning -8 to 24 along the
     * wall. That makes it 32 units wide, overhanging the 16-unit cell by 8 on each side. NORTH
     * sits at z 14 to 16 because its support lies to the south.
     */
    private static final VoxelShape NORTH_SHAPE = Block.m_49796_(-8.0, 1.0, 14.0, 24.0, 15.0, 16.0);
    private static final VoxelShape SOUTH_SHAPE = Block.m_49796_(-8.0, 1.0, 0.0, 24.0, 15.0, 2.0);
    private static final VoxelShape EAST_SHAPE = Block.m_49796_(0.0, 1.0, -8.0, 2.0, 15.0, 24.0);
    private static final VoxelShape WEST_SHAPE = Block.m_49796_(14.0, 1.0, -8.0, 16.0, 15.0, 24.0);

    public PhotoFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing defaults to NORTH until placement chooses one.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction clickedFace = context.m_43719_();
        // Clicking a side face hangs the frame facing out of that face. For a top or bottom face
        // it falls back to the opposite of the player's horizontal direction.
        Direction facing = clickedFace.m_122434_().m_122479_()
                ? clickedFace
                : context.m_8125_().m_122424_();
        BlockState state = this.m_49966_().m_61124_(FACING, facing);
        AlexHorrorMod.LOGGER.info("[PhotoMemory] frame placement pos={} clickedFace={} playerHorizontal={} facing={} support={}",
                context.m_8083_(), clickedFace, context.m_8125_(), facing,
                context.m_8083_().m_121945_(facing.m_122424_()));
        // Returning null rejects the placement when the chosen facing has no valid support.
        return state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any facing not listed, including NORTH, falls to NORTH_SHAPE.
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> SOUTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        // A frame facing EAST checks the block to its west. That block must pass all three tests,
        // the last on its face pointing toward the frame.
        BlockPos supportPos = pos.m_121945_(facing.m_122424_());
        BlockState support = level.m_8055_(supportPos);
        return !support.m_60795_()
                && !support.m_247087_()
                && support.m_60783_(level, supportPos, facing);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only updates from the support side re-run the survival check. If it fails, the frame is
        // swapped for the default state of Blocks.f_50016_. Every other case goes to the
        // superclass.
        if (direction == state.m_61143_(FACING).m_122424_() && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PhotoFrameBlockEntity(pos, state);
    }
}
