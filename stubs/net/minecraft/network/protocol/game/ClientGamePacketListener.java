// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: marks packets bound for the game client.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
