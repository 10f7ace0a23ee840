// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: poses the model from the entity and runs the layers each frame.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return this.f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return this.f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        float bodyRot = entity.f_20883_;
        float netHeadYaw = entity.m_6080_() - bodyRot;
        float headPitch = entity.m_146909_();
        float ageInTicks = entity.f_19797_ + partialTick;
        this.m_7523_(entity, poseStack, ageInTicks, bodyRot, partialTick);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        this.m_7546_(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        this.f_115290_.m_6973_(entity, 0.0F, 0.0F, ageInTicks, netHeadYaw, headPitch);
        this.f_115290_.m_7695_(poseStack, buffers.m_6299_(RenderType.m_110458_(this.m_5478_(entity))), packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        for (RenderLayer<T, M> layer : this.f_115291_) {
            layer.m_6494_(poseStack, buffers, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float bodyRot, float partialTick) {
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyRot)));
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }
}
