// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: the sky step with only the moon (its texture bound, its quad at its pose)
// and the handlers of the mixins the host applied there; prints what the sky holds when that changes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.HostLog;
import standin.Mixins;

public class LevelRenderer {
    // MOON_LOCATION
    private static final ResourceLocation f_109455_ = new ResourceLocation("textures/environment/moon_phases.png");
    // renderSky's call sites as the game numbers them: the sun's texture, the sunrise and the sun come before the moon
    private static final String RENDER_SKY = "m_202423_";
    private static final String SET_SHADER_TEXTURE = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V";
    private static final int MOON_TEXTURE_ORDINAL = 1;
    private static final String DRAW_WITH_SHADER = "Lcom/mojang/blaze3d/vertex/BufferUploader;m_231202_(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V";
    private static final int MOON_DRAW_ORDINAL = 2;
    private static final List<Method> MOON_TEXTURE_ARGS = new ArrayList<>();
    private static final List<Method> AFTER_MOON_DRAW = new ArrayList<>();
    private final Minecraft minecraft;
    private List<ResourceLocation> shownSky = List.of();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host hook: applies a mixin class targeting this renderer (in renderSky: changing the moon's texture, and after the moon's draw). */
    public static void applyMixin(Class<?> mixinClass) {
        Mixin mixin = mixinClass.getAnnotation(Mixin.class);
        if (mixin == null || !Arrays.asList(mixin.value()).contains(LevelRenderer.class)) {
            return;
        }
        for (Method method : mixinClass.getDeclaredMethods()) {
            ModifyArg modifyArg = method.getAnnotation(ModifyArg.class);
            Inject inject = method.getAnnotation(Inject.class);
            if (modifyArg != null && Arrays.asList(modifyArg.method()).contains(RENDER_SKY) && modifyArg.index() == 1
                    && at(modifyArg.at(), SET_SHADER_TEXTURE, MOON_TEXTURE_ORDINAL, At.Shift.NONE)) {
                method.setAccessible(true);
                MOON_TEXTURE_ARGS.add(method);
            }
            if (inject != null && Arrays.asList(inject.method()).contains(RENDER_SKY)
                    && Arrays.stream(inject.at()).anyMatch(at -> at(at, DRAW_WITH_SHADER, MOON_DRAW_ORDINAL, At.Shift.AFTER))) {
                method.setAccessible(true);
                AFTER_MOON_DRAW.add(method);
            }
        }
    }

    private static boolean at(At at, String target, int ordinal, At.Shift shift) {
        return at.value().equals("INVOKE") && at.target().equals(target) && at.ordinal() == ordinal && at.shift() == shift;
    }

    // renderSky: in the overworld, the moon turned with the time of day
    public void m_202423_(PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera, boolean foggy, Runnable setupFog) {
        setupFog.run();
        ClientLevel level = this.minecraft.f_91073_;
        if (foggy || level == null || !level.m_46472_().equals(Level.f_46428_)) {
            return;
        }
        List<ResourceLocation> textures = new ArrayList<>();
        List<String> quads = new ArrayList<>();
        BufferUploader.hostDrawn = drawn -> {
            textures.add(RenderSystem.hostShaderTexture(0));
            quads.add(RenderSystem.hostShaderTexture(0) + " quad at " + String.format(Locale.ROOT, "%d %d %d",
                    Math.round(drawn.center().x), Math.round(drawn.center().y), Math.round(drawn.center().z)));
        };
        poseStack.m_85836_();
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(-90.0)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(level.m_46942_(partialTick) * 360.0F));
        ResourceLocation moon = f_109455_;
        for (Method modifier : MOON_TEXTURE_ARGS) {
            moon = (ResourceLocation) Mixins.invoke(modifier, moon);
        }
        RenderSystem.setShaderTexture(0, moon);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(pose, -20.0F, -100.0F, 20.0F).m_7421_(0.0F, 1.0F).m_5752_();
        buffer.m_252986_(pose, 20.0F, -100.0F, 20.0F).m_7421_(1.0F, 1.0F).m_5752_();
        buffer.m_252986_(pose, 20.0F, -100.0F, -20.0F).m_7421_(1.0F, 0.0F).m_5752_();
        buffer.m_252986_(pose, -20.0F, -100.0F, -20.0F).m_7421_(0.0F, 0.0F).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        for (Method injector : AFTER_MOON_DRAW) {
            Mixins.invoke(injector, poseStack, projection, partialTick, camera, foggy, setupFog, new CallbackInfo(RENDER_SKY, false));
        }
        poseStack.m_85849_();
        BufferUploader.hostDrawn = null;
        // The moon moves a little every frame: printed when what the sky holds changes
        if (!textures.equals(this.shownSky)) {
            this.shownSky = textures;
            HostLog.print("render", "sky: " + String.join(", ", quads));
        }
    }
}
