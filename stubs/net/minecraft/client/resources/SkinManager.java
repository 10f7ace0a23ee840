// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager: names the skin texture a profile's textures property points at; no download.
package net.minecraft.client.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        MinecraftProfileTexture skin = skinTexture(profile, requireSecure);
        if (skin != null) {
            callback.m_118856_(MinecraftProfileTexture.Type.SKIN, locationOf(skin), skin);
        }
    }

    // The skin a profile carries in its (optionally signed) textures property, or null.
    static MinecraftProfileTexture skinTexture(GameProfile profile, boolean requireSecure) {
        for (Property property : profile.getProperties().get("textures")) {
            if (requireSecure && property.getSignature() == null) {
                continue;
            }
            try {
                String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
                JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
                JsonElement skin = textures == null ? null : textures.get("SKIN");
                if (skin != null && skin.isJsonObject() && skin.getAsJsonObject().has("url")) {
                    return new MinecraftProfileTexture(skin.getAsJsonObject().get("url").getAsString(), null);
                }
            } catch (RuntimeException ignored) {
                // A malformed textures property carries no skin.
            }
        }
        return null;
    }

    static ResourceLocation locationOf(MinecraftProfileTexture texture) {
        return new ResourceLocation("minecraft", "skins/" + texture.getHash().toLowerCase());
    }

    public interface SkinTextureCallback {
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
