// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: an entity model posed from the entity each frame.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public float f_102608_;
    public boolean f_102609_;
    public boolean f_102610_;

    // Before setupAnim each frame: the base model has nothing to prepare.
    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
    }

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);

    // Nothing is rasterised in the stand-in.
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }

    public void m_102624_(EntityModel<T> other) {
        other.f_102608_ = this.f_102608_;
        other.f_102609_ = this.f_102609_;
        other.f_102610_ = this.f_102610_;
    }
}
