// Stand-in for Minecraft's net.minecraft.network.Connection: the client link handed to data-packet hooks; no real network.
package net.minecraft.network;

public class Connection {
}
