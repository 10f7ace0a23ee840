// Stand-in for authlib's com.mojang.authlib.minecraft.MinecraftProfileTexture: a skin/cape texture URL and its type.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    public enum Type {
        SKIN,
        CAPE,
        ELYTRA
    }

    private final String url;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
    }

    // The texture file's name without extension (the skin's hash).
    public String getHash() {
        int slash = url.lastIndexOf('/');
        String name = slash >= 0 ? url.substring(slash + 1) : url;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public String toString() {
        return "MinecraftProfileTexture[" + url + "]";
    }
}
