// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player on this client; messages shown to it are printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import standin.HostLog;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        HostLog.print(actionBar ? "actionbar" : "system", "to " + this.m_36316_().getName() + " (client): " + message.getString());
    }
}
