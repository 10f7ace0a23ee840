package com.example.alexhorror.mixin;

import com.example.alexhorror.client.MoonEyesSkyRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelRenderer.class, remap = false)
public class LevelRendererMoonEyesMixin {
    // renderSky binds the sun's texture, then the moon's
    @ModifyArg(method = "m_202423_", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V",
            ordinal = 1), index = 1, remap = false)
    private ResourceLocation alexhorror$moonTexture(ResourceLocation vanillaMoonTexture) {
        return MoonEyesSkyRenderer.moonTexture(vanillaMoonTexture);
    }

    // ...and draws the sunrise, the sun, then the moon, still at the moon's pose
    @Inject(method = "m_202423_", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/BufferUploader;m_231202_(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V",
            ordinal = 2, shift = At.Shift.AFTER), remap = false)
    private void alexhorror$renderMoonEyes(
            PoseStack poseStack,
            Matrix4f projectionMatrix,
            float partialTick,
            Camera camera,
            boolean isFoggy,
            Runnable skyFogSetup,
            CallbackInfo ci) {
        MoonEyesSkyRenderer.renderAtVanillaMoonPose(poseStack);
    }
}
