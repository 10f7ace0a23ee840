// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: picks an entity's texture and decides on its name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (this.m_6512_(entity)) {
            this.m_7649_(entity, entity.m_7755_(), poseStack, buffers, packedLight);
        }
    }

    protected boolean m_6512_(T entity) {
        return entity.m_6052_();
    }

    // Drawing the tag itself is rasterisation; nothing to keep.
    protected void m_7649_(T entity, Component name, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }
}
