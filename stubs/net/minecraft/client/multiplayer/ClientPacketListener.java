// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection, here just its tab list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo m_104949_(UUID id) {
        return this.players.get(id);
    }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : this.players.values()) {
            if (info.m_105312_().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    // Host hook: a player joins the tab list.
    public void hostAddPlayer(GameProfile profile) {
        this.players.put(profile.getId(), new PlayerInfo(profile));
    }
}
