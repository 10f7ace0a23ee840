// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: nothing is drawn; the bound shader textures are kept so the host can say what a draw showed.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    // Host hook: the texture bound to a unit
    public static ResourceLocation hostShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }
}
