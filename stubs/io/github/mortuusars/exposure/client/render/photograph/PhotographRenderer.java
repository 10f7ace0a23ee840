// Stand-in for Exposure's io.github.mortuusars.exposure.client.render.photograph.PhotographRenderer: draws nothing, reports whether the stack holds a frame, and runs the RETURN injectors of mixins the host applied to it.
package io.github.mortuusars.exposure.client.render.photograph;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.mortuusars.exposure.world.item.PhotographItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Mixins;

public class PhotographRenderer {
    private static final List<Method> RETURN_INJECTORS = new ArrayList<>();

    /** Host hook: applies a mixin class targeting this renderer (only its RETURN injectors into renderPhotograph). */
    public static void applyMixin(Class<?> mixinClass) {
        Mixin mixin = mixinClass.getAnnotation(Mixin.class);
        if (mixin == null || !Arrays.asList(mixin.targets()).contains(PhotographRenderer.class.getName())) {
            return;
        }
        for (Method method : mixinClass.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject != null && Arrays.asList(inject.method()).contains("renderPhotograph")
                    && Arrays.stream(inject.at()).map(At::value).anyMatch("RETURN"::equals)) {
                method.setAccessible(true);
                RETURN_INJECTORS.add(method);
            }
        }
    }

    public static boolean renderPhotograph(PoseStack poseStack, MultiBufferSource bufferSource, PhotographItem photographItem,
                                           ItemStack stack, boolean renderPaper, boolean renderBackside, int packedLight,
                                           int red, int green, int blue, int alpha) {
        boolean rendered = stack.m_41782_() && stack.m_41783_().m_128425_("photograph_frame", Tag.TAG_COMPOUND);
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("renderPhotograph", false, rendered);
        for (Method injector : RETURN_INJECTORS) {
            Mixins.invoke(injector, poseStack, bufferSource, photographItem, stack, renderPaper, renderBackside, packedLight,
                    red, green, blue, alpha, cir);
        }
        return cir.getReturnValue();
    }
}
