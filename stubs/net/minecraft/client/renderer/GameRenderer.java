// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: renders the level: the sky, stage events and each entity's and block entity's renderer, no pixels.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private final Minecraft minecraft;
    private final LevelRenderer levelRenderer;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.levelRenderer = new LevelRenderer(minecraft);
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    public void m_109089_(float partialTick, long finishNanoTime, PoseStack poseStack) {
        if (this.minecraft.f_91073_ == null || this.minecraft.m_91288_() == null) {
            return;
        }
        this.levelRenderer.m_202423_(poseStack, new Matrix4f(), partialTick, new Camera(), false, () -> { });
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, partialTick));
        MultiBufferSource buffers = type -> VertexConsumer.DISCARD;
        boolean firstPerson = this.minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        for (Entity entity : this.minecraft.f_91073_.hostEntities()) {
            EntityRenderer<Entity> renderer = EntityRenderers.hostRendererFor(entity);
            if (renderer != null && !(firstPerson && entity == this.minecraft.m_91288_())) {
                renderer.m_7392_(entity, entity.m_146908_(), partialTick, poseStack, buffers, FULL_BRIGHT);
            }
        }
        for (BlockEntity blockEntity : this.minecraft.f_91073_.hostBlockEntities()) {
            BlockEntityRenderer<BlockEntity> renderer = BlockEntityRenderers.hostRendererFor(blockEntity);
            if (renderer != null) {
                renderer.m_6922_(blockEntity, partialTick, poseStack, buffers, FULL_BRIGHT, 0);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, partialTick));
    }
}
