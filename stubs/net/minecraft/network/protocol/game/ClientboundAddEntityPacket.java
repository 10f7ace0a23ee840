// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: shows an entity to one client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

import java.util.Locale;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final String type;
    private final double x;
    private final double y;
    private final double z;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.type = String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "add_entity #%d %s at %.1f %.1f %.1f", id, type, x, y, z);
    }
}
