// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's own copy of a level, with client-only entities.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    // Adds an entity the server announced, under the server's id (found by reflection as "addEntity").
    private void addEntity(int id, Entity entity) {
        this.m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        this.m_7967_(entity);
    }

    // Single-player: the integrated server's entities reach the client level too, so an id the client lacks is the server level's entity.
    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return own != null || server == null || server.m_129880_(this.m_46472_()) == null ? own : server.m_129880_(this.m_46472_()).m_6815_(id);
    }

    // Single-player: the client sees the server level's block entities (placed photo frames...).
    @Override
    public List<BlockEntity> hostBlockEntities() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_129880_(this.m_46472_()) == null ? super.hostBlockEntities() : server.m_129880_(this.m_46472_()).hostBlockEntities();
    }

    // Single-player: the server's time packets keep the client's day time on the server level's.
    @Override
    public long m_46468_() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_129880_(this.m_46472_()) == null ? super.m_46468_() : server.m_129880_(this.m_46472_()).m_46468_();
    }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = super.m_6815_(id);
        if (entity != null) {
            entity.m_142467_(reason);
            this.hostRemoveEntity(entity);
        }
    }
}
