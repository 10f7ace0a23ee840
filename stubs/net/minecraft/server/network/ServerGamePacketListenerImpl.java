// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; packets sent are printed.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import standin.HostLog;

import java.util.Locale;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        HostLog.print("packet", "to " + player.m_36316_().getName() + ": " + packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
        HostLog.print("packet", String.format(Locale.ROOT, "to %s: teleport %.2f %.2f %.2f yaw=%.1f pitch=%.1f",
                player.m_36316_().getName(), x, y, z, yRot, xRot));
    }
}
