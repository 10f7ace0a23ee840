// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();

    // stateDefinition
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    // createBlockStateDefinition
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    // registerDefaultState
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    // defaultBlockState
    public final BlockState m_49966_() {
        return defaultState;
    }

    // getStateDefinition
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    // asItem: the block item that places this block, or air
    @Override
    public Item m_5456_() {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BlockItem blockItem && blockItem.m_40614_() == this) {
                return item;
            }
        }
        return Items.f_41852_;
    }

    // getDescriptionId
    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(this);
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    // getName
    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    // getStateForPlacement
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    // box: a shape in sixteenths of a block
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // A slab of the given thickness (in sixteenths) lying against one side of the block.
    static VoxelShape panel(Direction side, double thickness) {
        return switch (side) {
            case NORTH -> m_49796_(0, 0, 0, 16, 16, thickness);
            case SOUTH -> m_49796_(0, 0, 16 - thickness, 16, 16, 16);
            case WEST -> m_49796_(0, 0, 0, thickness, 16, 16);
            case EAST -> m_49796_(16 - thickness, 0, 0, 16, 16, 16);
            case DOWN -> m_49796_(0, 0, 0, 16, thickness, 16);
            case UP -> m_49796_(0, 16 - thickness, 0, 16, 16, 16);
        };
    }

    // Whether the block below offers a sturdy top face.
    static boolean standsOnSturdy(LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    // Whether the block behind a wall-mounted block facing this way offers a sturdy face.
    static boolean hangsOnSturdy(LevelReader level, BlockPos pos, Direction facing) {
        BlockPos support = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(support).m_60783_(level, support, facing);
    }

    // getId: the state's number, as level events carry it
    public static synchronized int m_49956_(@Nullable BlockState state) {
        BlockState key = state == null ? Blocks.f_50016_.m_49966_() : state;
        return IDS_BY_STATE.computeIfAbsent(key, s -> IDS_BY_STATE.size());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.m_7981_(this) + "}";
    }
}
