// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: a two-part bed (head and foot).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends HorizontalDirectionalBlock {
    // PART
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.m_61587_("part", BedPart.class);
    private static final VoxelShape SHAPE = m_49796_(0, 0, 0, 16, 9, 16);

    public BedBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_49440_, BedPart.FOOT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, f_49440_);
    }

    // Using a bed: the player tries to sleep in it.
    @Override
    public void hostUse(BlockState state, Level level, BlockPos pos, Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.hostStartSleepInBed(pos);
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
