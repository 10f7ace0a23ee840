// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, and with which permission level.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import standin.HostLog;

import javax.annotation.Nullable;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    @Nullable
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
                              @Nullable Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.f_8924_, player.m_284548_(), player.m_20182_(),
                new Vec2(player.m_146909_(), player.m_146908_()), player, player.getPermissionLevel(),
                player.m_36316_().getName());
    }

    public static CommandSourceStack forServer(MinecraftServer server) {
        return new CommandSourceStack(server, server.m_129783_(), Vec3.f_82478_, new Vec2(0.0F, 0.0F), null, 4, "Server");
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public Vec2 m_81376_() {
        return rotation;
    }

    @Nullable
    public Entity m_81373_() {
        return entity;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        deliver(message.get());
    }

    public void m_81352_(Component message) {
        deliver(message);
    }

    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            HostLog.print("system", "to " + textName + ": " + message.getString());
        }
    }
}
