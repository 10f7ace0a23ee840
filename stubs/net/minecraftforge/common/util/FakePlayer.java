// Stand-in for Forge's net.minecraftforge.common.util.FakePlayer: a server player with no client, so nothing sent to it is shown.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
        this.f_8906_ = new ServerGamePacketListenerImpl(this) {
            @Override
            public void m_9829_(Packet<?> packet) {
            }
        };
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public void m_6885_() {
    }
}
