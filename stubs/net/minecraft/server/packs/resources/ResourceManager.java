// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the client's resource source; the host loads nothing through it.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
