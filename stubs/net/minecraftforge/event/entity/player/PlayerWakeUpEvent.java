// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerWakeUpEvent: a player leaving a bed.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    public PlayerWakeUpEvent(Player player) {
        super(player);
    }
}
