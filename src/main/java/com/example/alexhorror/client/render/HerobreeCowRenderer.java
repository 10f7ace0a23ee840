/*
 * Draws this entity as a slim-armed player model with a fixed cow texture and an extra held-item
 * layer. Before each call to the overridden drawing method, it tries through reflection to switch
 * off animation and model suppression flags from the entity_model_features library. It then hands
 * every argument to the superclass unchanged. When that library is absent, the reflection fails
 * quietly and drawing goes on as normal.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.HerobreeCowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class HerobreeCowRenderer extends HumanoidMobRenderer<HerobreeCowEntity, PlayerModel<HerobreeCowEntity>> {

    private static final ResourceLocation COW_TEXTURE =
            new ResourceLocation("alexhorror", "textures/entity/cow_entity.png");

    public HerobreeCowRenderer(EntityRendererProvider.Context ctx) {
        // The true flag selects the slim player arm layout, and 0.5f is the shadow radius given to
        // the mob renderer.
        super(
                ctx,
                new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171166_), true),
                0.5f
        );

        // An ItemInHandLayer is attached so that items the entity holds are drawn on the model's
        // hands.
        this.m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(HerobreeCowEntity entity) {
        return COW_TEXTURE;
    }

    @Override
    public void m_7392_(HerobreeCowEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Inhibit EMF animations if it's loaded
        inhibitEMFAnimations(entity);
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * The interface and both methods are looked up again on every call. Both lookups finish before
     * either invoke, so if one method is missing neither flag is set. An entity that does not
     * implement the interface, null included, is left untouched.
     */
    private void inhibitEMFAnimations(HerobreeCowEntity entity) {
        try {
            // Check if EMF is loaded by trying to access the interface
            Class<?> emfInterface = Class.forName("traben.entity_model_features.models.IEMFEntity");

            // If entity implements the interface, inhibit animations
            if (emfInterface.isInstance(entity)) {
                Method setSuppressedMethod = emfInterface.getMethod("emf$setAnimationSuppressed", boolean.class);
                Method setModelSuppressedMethod = emfInterface.getMethod("emf$setModelSuppressed", boolean.class);

                setSuppressedMethod.invoke(entity, true);
                setModelSuppressedMethod.invoke(entity, true);
            }
        } catch (Exception e) {
            // EMF not loaded or other reflection error - ignore
        }
    }

    @Override
    protected void m_7523_(HerobreeCowEntity entity, PoseStack poseStack,
                           float ageInTicks, float rotationYaw, float partialTicks) {
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTicks);
    }
}
