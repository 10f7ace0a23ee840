// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's own copy of a level, with client-only entities.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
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

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = this.m_6815_(id);
        if (entity != null) {
            entity.m_142467_(reason);
            this.hostRemoveEntity(entity);
        }
    }
}
