// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: synched data values of one entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

import java.util.List;

public class ClientboundSetEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final List<SynchedEntityData.DataValue<?>> packedItems;

    public ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
        this.id = id;
        this.packedItems = List.copyOf(packedItems);
    }

    @Override
    public String toString() {
        return "entity_data #" + id + " values=" + packedItems.size();
    }
}
