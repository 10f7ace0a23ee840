// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a message for the other side; toString describes it for the host log.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
