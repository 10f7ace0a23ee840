// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: the running server, set by the host.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** Host hook: the server the launcher started (null once stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
