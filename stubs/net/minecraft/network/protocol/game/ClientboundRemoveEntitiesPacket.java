// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: hides entity ids from one client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.Arrays;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    @Override
    public String toString() {
        return "remove_entities " + Arrays.toString(entityIds);
    }
}
