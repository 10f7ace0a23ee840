// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode and block breaking.
package net.minecraft.server.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    /** The host's game modes (Minecraft's GameType values). */
    public enum Mode {
        SURVIVAL,
        CREATIVE,
        ADVENTURE,
        SPECTATOR
    }

    private final ServerPlayer player;
    private Mode mode = Mode.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        if (mode == Mode.SPECTATOR || mode == Mode.ADVENTURE || level.m_8055_(pos).m_60795_()) {
            return false;
        }
        // Forge's break hook: subscribers see the break first and may cancel it
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(pos, level.m_8055_(pos), player))) {
            return false;
        }
        return level.m_46961_(pos, mode != Mode.CREATIVE);
    }

    // Host: a right-click with the main hand at what the player looks at: an entity within reach is interacted with,
    // else the item is used in the air (Forge's hook first, cancelable).
    public void hostUseItem() {
        ServerLevel level = player.m_284548_();
        if (mode == Mode.SPECTATOR) {
            return;
        }
        Vec3 eye = player.m_146892_();
        Vec3 reach = eye.m_82549_(player.m_20154_().m_82490_(3.0));
        Entity target = null;
        double nearest = Double.MAX_VALUE;
        for (Entity entity : level.m_6249_(player, new AABB(eye, reach).m_82400_(1.0), entity -> !entity.m_5833_())) {
            Optional<Vec3> hit = entity.m_20191_().m_82371_(eye, reach);
            if (hit.isPresent() && hit.get().m_82557_(eye) < nearest) {
                nearest = hit.get().m_82557_(eye);
                target = entity;
            }
        }
        if (target != null) {
            target.m_6096_(player, InteractionHand.MAIN_HAND);
        } else if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) {
            player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().hostUse(level, player, InteractionHand.MAIN_HAND);
        }
    }

    // Host: a right-click on a block with the main hand; Forge's hook first (cancelable), then the block's own use.
    public void hostUseBlock(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        if (mode == Mode.SPECTATOR
                || MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos))) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        state.m_60734_().hostUse(state, level, pos, player);
    }
}
