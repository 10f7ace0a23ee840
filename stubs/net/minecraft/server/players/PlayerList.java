// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players online, looked up by UUID or name.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import standin.HostLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** Host hook: the player joins its level and the list; everyone sees the join message. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().addPlayer(player);
        m_240416_(Component.m_237110_("multiplayer.player.joined", Component.m_237113_(player.m_36316_().getName())), false);
    }

    /** Host hook: the player leaves its level and the list. */
    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            player.m_284548_().removePlayerImmediately(player);
            m_240416_(Component.m_237110_("multiplayer.player.left", Component.m_237113_(player.m_36316_().getName())), false);
        }
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public List<ServerPlayer> getPlayers() {
        return m_11314_();
    }

    public int m_11309_() {
        return players.size();
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        return m_11259_(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Host hook: a player's chat line that no handler cancelled, as every player sees it. */
    public void broadcastChatMessage(ServerPlayer sender, String text) {
        HostLog.print("chat", "<" + sender.m_36316_().getName() + "> " + text);
    }

    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.m_5661_(message, overlay);
        }
    }
}
