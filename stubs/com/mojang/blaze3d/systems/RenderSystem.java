// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: nothing is drawn, so shader and texture binds are no-ops.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }
}
