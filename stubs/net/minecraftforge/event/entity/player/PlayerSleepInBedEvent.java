// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerSleepInBedEvent: a player trying to sleep; a handler may set a problem that denies it.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class PlayerSleepInBedEvent extends PlayerEvent {
    private final BlockPos pos;
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setResult(Player.BedSleepingProblem result) {
        this.result = result;
    }

    /** Host hook: the problem a handler set, or null to let the player sleep. */
    public Player.BedSleepingProblem getResultStatus() {
        return result;
    }
}
