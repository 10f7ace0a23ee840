/*
 * Renders the cave-find Alex with a plain player model from the same baked layer, and always with
 * the normal Alex texture.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class CaveFindAlexRenderer extends HumanoidMobRenderer<CaveFindAlexEntity, PlayerModel<CaveFindAlexEntity>> {
    private static final ResourceLocation ALEX_TEXTURE = new ResourceLocation("alexhorror", "textures/entity/alex.png");

    public CaveFindAlexRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.5F);
    }

    @Override
    public void m_7392_(CaveFindAlexEntity pEntity, float pEntityYaw, float pPartialTick, PoseStack pPoseStack,
                        MultiBufferSource pBuffer, int pPackedLight) {
        // One model instance serves every entity this renderer draws, so the flag is reassigned on
        // every frame before delegating. It stays true unless the entity requests a stand-up for
        // rendering.
        this.m_7200_().f_102817_ = !pEntity.isStandUpRequestedForRender();
        super.m_7392_(pEntity, pEntityYaw, pPartialTick, pPoseStack, pBuffer, pPackedLight);
    }

    @Override
    public ResourceLocation m_5478_(CaveFindAlexEntity pEntity) {
        return ALEX_TEXTURE;
    }
}
