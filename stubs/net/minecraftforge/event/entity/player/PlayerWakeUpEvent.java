// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerWakeUpEvent: a player leaving a bed.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean updateLevel;

    // updateLevel is false only when the night was skipped (every player slept), true when the player left the bed otherwise.
    public PlayerWakeUpEvent(Player player, boolean updateLevel) {
        super(player);
        this.updateLevel = updateLevel;
    }

    public boolean updateLevel() {
        return updateLevel;
    }
}
