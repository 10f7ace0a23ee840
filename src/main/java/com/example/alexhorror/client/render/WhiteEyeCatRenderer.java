/*
 * Draws this cat entity with a cat model, a 0.4 shadow radius, and the white_eye_ocelot.png
 * texture from the alexhorror namespace for every entity.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.WhiteEyeCatEntity;

import net.minecraft.client.model.CatModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class WhiteEyeCatRenderer
        extends MobRenderer<WhiteEyeCatEntity, CatModel<WhiteEyeCatEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alexhorror", "textures/entity/white_eye_ocelot.png");

    public WhiteEyeCatRenderer(EntityRendererProvider.Context ctx) {
        // This renderer extends MobRenderer rather than HumanoidMobRenderer and pairs it with a
        // CatModel.
        super(ctx, new CatModel<>(ctx.m_174023_(ModelLayers.f_171272_)), 0.4F);
    }

    @Override
    public ResourceLocation m_5478_(WhiteEyeCatEntity entity) {
        return TEXTURE;
    }
}
