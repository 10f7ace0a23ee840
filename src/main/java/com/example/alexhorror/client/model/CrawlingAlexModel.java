/*
 * Poses the Alex entity with the player model, setting f_102818_ to 1.0 before the inherited
 * m_6973_ runs whenever the entity is crawling.
 */
package com.example.alexhorror.client.model;

import com.example.alexhorror.entity.AlexEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class CrawlingAlexModel extends PlayerModel<AlexEntity> {
    public CrawlingAlexModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(AlexEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // This is set before calling super so the inherited pose code reads it; when not crawling,
        // the field is left unchanged.
        if (entity.isCrawling()) {
            this.f_102818_ = 1.0F;
        }
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
