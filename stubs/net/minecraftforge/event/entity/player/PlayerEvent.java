// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent: events about a player (login, logout, dimension change).
package net.minecraftforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> from;

        /**
         * Unlike Forge's event, there is no getTo destination.
         */
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from) {
            super(player);
            this.from = from;
        }

        public ResourceKey<Level> getFrom() {
            return from;
        }
    }
}
