/*
 * Replaces the sky's moon with a quad textured from a region of mooneyes.png while a static active
 * flag is set. moonTexture swaps the moon texture for a transparent one, registered lazily on
 * first use, and renderAtVanillaMoonPose draws the quad through the caller's PoseStack. Both do
 * nothing special while the flag, set through setActive, is false.
 */
package com.example.alexhorror.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class MoonEyesSkyRenderer {
    private static final ResourceLocation EYE_TEXTURE = ResourceLocation.fromNamespaceAndPath("alexhorror", "textures/entity/mooneyes.png");
    private static final ResourceLocation TRANSPARENT_MOON_TEXTURE = ResourceLocation.fromNamespaceAndPath("alexhorror", "moon_eyes_transparent_moon");
    /**
     * U0..U1 and V0..V1 bound the texture region drawn on the quad; their spans, 0.09375 by
     * 0.015625, have the same 6:1 ratio as the quad's 80 by 13.33 size.
     */
    private static final float U0 = 0.140625f;
    private static final float U1 = 0.234375f;
    private static final float V0 = 0.1875f;
    private static final float V1 = 0.203125f;
    private static final float WIDTH = 80.0f;
    private static final float HEIGHT = 13.333333f;
    private static boolean active = false;
    /**
     * Static, so the transparent texture is registered once per run, not once per frame.
     */
    private static boolean transparentMoonRegistered = false;

    private MoonEyesSkyRenderer() {
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static boolean isActive() {
        return active;
    }

    public static void renderAtVanillaMoonPose(PoseStack poseStack) {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, EYE_TEXTURE);
        minecraft.m_91097_().m_118506_(EYE_TEXTURE).m_117960_(false, false);
        // Half-extents: the quad spans 80 along x and 13.33 along z, the 6:1 ratio of the texture
        // region.
        float x = 40.0f;
        float z = 6.6666665f;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // All four corners lie at y = -100 in the pose's space; -x takes U1 and +x takes U0, while
        // +z takes V1 and -z takes V0.
        buffer.m_252986_(poseStack.m_85850_().m_252922_(), -x, -100.0f, z).m_7421_(0.234375f, 0.203125f).m_5752_();
        buffer.m_252986_(poseStack.m_85850_().m_252922_(), x, -100.0f, z).m_7421_(0.140625f, 0.203125f).m_5752_();
        buffer.m_252986_(poseStack.m_85850_().m_252922_(), x, -100.0f, -z).m_7421_(0.140625f, 0.1875f).m_5752_();
        buffer.m_252986_(poseStack.m_85850_().m_252922_(), -x, -100.0f, -z).m_7421_(0.234375f, 0.1875f).m_5752_();
        // Finishes the buffer and draws it at once, so the shader and texture set above must still
        // be bound.
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    public static ResourceLocation moonTexture(ResourceLocation vanillaMoonTexture) {
        if (!active) {
            return vanillaMoonTexture;
        }
        // Registration happens on the first call after activation, so a texture manager must exist
        // by then.
        if (!transparentMoonRegistered) {
            // A single fully transparent pixel hides the vanilla moon
            NativeImage image = new NativeImage(1, 1, false);
            image.m_84988_(0, 0, 0);
            Minecraft.m_91087_().m_91097_().m_118495_(TRANSPARENT_MOON_TEXTURE, new DynamicTexture(image));
            transparentMoonRegistered = true;
        }
        // Callers use the returned location in place of the vanilla one, so the transparent pixel
        // is drawn where the moon was.
        return TRANSPARENT_MOON_TEXTURE;
    }
}
