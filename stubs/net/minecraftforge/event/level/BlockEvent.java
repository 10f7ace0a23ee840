// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent: events about a block; BreakEvent is a player breaking one, cancelable.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        /**
         * No level or experience drop here, unlike Forge's BreakEvent.
         */
        public BreakEvent(BlockPos pos, BlockState state, Player player) {
            super(pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
