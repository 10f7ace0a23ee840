// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: holds the Context a packet handler receives.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a packet to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Work for the receiving side's main thread; the host delivers packets on it, so it runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
