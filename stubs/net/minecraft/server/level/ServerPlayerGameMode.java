// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class ServerPlayerGameMode {
    /** The host's game modes (Minecraft's GameType values). */
    public enum Mode {
        SURVIVAL,
        CREATIVE,
        ADVENTURE,
        SPECTATOR
    }

    private final ServerPlayer player;
    private Mode mode = Mode.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        if (mode == Mode.SPECTATOR || mode == Mode.ADVENTURE || level.m_8055_(pos).m_60795_()) {
            return false;
        }
        return level.m_46961_(pos, mode != Mode.CREATIVE);
    }
}
