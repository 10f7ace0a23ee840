// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: a tab-list entry with the player's profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;
    private ResourceLocation skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return this.profile;
    }

    public ResourceLocation m_105337_() {
        if (this.skin == null) {
            new SkinManager().m_118817_(this.profile, (type, location, texture) -> this.skin = location, false);
        }
        return this.skin != null ? this.skin : DefaultPlayerSkin.m_118627_(this.profile.getId());
    }
}
