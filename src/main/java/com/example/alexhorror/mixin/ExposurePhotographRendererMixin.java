/*
 * Hooks the end of the Exposure mod's photograph rendering so that, once a photograph has been
 * drawn, ExposurePhotographHauntingRenderer.renderIfHaunted can draw over it with the same pose
 * stack, buffers, light and colour values. The extra drawing happens only when the original method
 * returned true.
 */
package com.example.alexhorror.mixin;

import com.example.alexhorror.client.ExposurePhotographHauntingRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.mortuusars.exposure.world.item.PhotographItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.mortuusars.exposure.client.render.photograph.PhotographRenderer", remap = false)
public class ExposurePhotographRendererMixin {
    /**
     * Injecting at RETURN means the original drawing has already finished, so anything drawn here
     * lands on top of it. Remapping is off because the target class belongs to another mod, not to
     * the game's own mapped classes.
     */
    @Inject(method = "renderPhotograph", at = @At("RETURN"), remap = false)
    private void alexhorror$renderLatentAlex(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            PhotographItem photographItem,
            ItemStack photographStack,
            boolean renderPaper,
            boolean renderBackside,
            int packedLight,
            int red,
            int green,
            int blue,
            int alpha,
            CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ()) {
            return;
        }

        ExposurePhotographHauntingRenderer.renderIfHaunted(
                poseStack,
                bufferSource,
                photographStack,
                renderPaper,
                packedLight,
                red,
                green,
                blue,
                alpha);
    }
}
