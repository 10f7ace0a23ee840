/*
 * Sends a batch of doppelganger descriptions for one owner from the server to the client. Each
 * description holds an identity, a name, a slim flag, a position and a yaw. encode writes the
 * owner, then a count, then seven fields per entry. decode reads them back in that exact order and
 * number, or every later entry would be read from the wrong bytes. handle passes the rebuilt list
 * to DoppelgangerClientTracker.spawn on the main thread.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.DoppelgangerClientTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoppelgangerSpawnPacket {
    private static final Logger LOGGER = LoggerFactory.getLogger(DoppelgangerSpawnPacket.class);
    private final UUID ownerId;
    /**
     * The constructor stores the caller's list as given, with no copy, so later changes to that
     * list would show up in encode.
     */
    private final List<DoppelgangerSpawn> spawns;

    public DoppelgangerSpawnPacket(UUID ownerId, List<DoppelgangerSpawn> spawns) {
        this.ownerId = ownerId;
        this.spawns = spawns;
    }

    public static void encode(DoppelgangerSpawnPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.ownerId);
        // The count is written before the entries so decode knows how many seven-field groups
        // follow.
        buf.m_130130_(msg.spawns.size());
        for (DoppelgangerSpawn spawn : msg.spawns) {
            buf.m_130077_(spawn.uuid);
            // The name goes out with a 64 argument, and decode reads it with the same 64, so both
            // sides must change together.
            buf.m_130072_(spawn.name, 64);
            buf.writeBoolean(spawn.slim);
            buf.writeDouble(spawn.x);
            buf.writeDouble(spawn.y);
            buf.writeDouble(spawn.z);
            buf.writeFloat(spawn.yaw);
        }
    }

    public static DoppelgangerSpawnPacket decode(FriendlyByteBuf buf) {
        UUID ownerId = buf.m_130259_();
        int count = buf.m_130242_();
        // The list starts empty, so a count of zero yields a packet with no spawns, which is still
        // passed to the tracker.
        List<DoppelgangerSpawn> spawns = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            UUID uuid = buf.m_130259_();
            String name = buf.m_130136_(64);
            boolean slim = buf.readBoolean();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yaw = buf.readFloat();
            spawns.add(new DoppelgangerSpawn(uuid, name, slim, x, y, z, yaw));
        }
        return new DoppelgangerSpawnPacket(ownerId, spawns);
    }

    public static void handle(DoppelgangerSpawnPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // A packet not bound for the client returns early, marked handled but with nothing queued.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        context.enqueueWork(() -> {
            LOGGER.info("[Doppelganger] Spawn packet received (owner={}, count={})", msg.ownerId, msg.spawns.size());
            DoppelgangerClientTracker.spawn(msg.ownerId, msg.spawns);
        });
        context.setPacketHandled(true);
    }

    /**
     * One doppelganger's fields, all final. Their order matches the order encode writes and decode
     * reads.
     */
    public static class DoppelgangerSpawn {
        public final UUID uuid;
        public final String name;
        public final boolean slim;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;

        public DoppelgangerSpawn(UUID uuid, String name, boolean slim, double x, double y, double z, float yaw) {
            this.uuid = uuid;
            this.name = name;
            this.slim = slim;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
        }
    }
}
