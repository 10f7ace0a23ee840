/*
 * Draws this entity as a slim-armed player model with one fixed texture and a 0.5 shadow radius.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.NullEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NullRenderer
        extends HumanoidMobRenderer<NullEntity, PlayerModel<NullEntity>> {

    private static final ResourceLocation NULL_TEXTURE =
            new ResourceLocation("alexhorror", "textures/entity/null.png");

    /**
     * This uses the same model layer and slim flag as HerobreeCowRenderer, but adds no layers of
     * its own.
     */
    public NullRenderer(EntityRendererProvider.Context ctx) {
        super(
                ctx,
                new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171166_), true),
                0.5F
        );
    }

    @Override
    public ResourceLocation m_5478_(NullEntity entity) {
        return NULL_TEXTURE;
    }
}
