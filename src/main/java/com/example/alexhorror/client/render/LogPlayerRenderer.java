/*
 * Picks the skin of a log player entity from its LogVariant and draws it on a wide-armed player
 * model. The static block builds every texture location up front, so drawing only reads the map.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.LogPlayerEntity;
import com.example.alexhorror.entity.LogVariant;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LogPlayerRenderer extends HumanoidMobRenderer<LogPlayerEntity, PlayerModel<LogPlayerEntity>> {

    private static final Map<LogVariant, ResourceLocation> TEXTURES = new EnumMap<>(LogVariant.class);

    static {
        // A variant whose textureName() returns "name" maps to
        // alexhorror:textures/entity/name.png.
        for (LogVariant v : LogVariant.values()) {
            TEXTURES.put(v, new ResourceLocation(
                    "alexhorror",
                    "textures/entity/" + v.textureName() + ".png"
            ));
        }
    }

    public LogPlayerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), /*isSlim*/ false), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(LogPlayerEntity entity) {
        // Every variant was put in the map, so the OAK fallback below is reached only when
        // getLogVariant() returns null. A null entity goes straight to OAK.
        LogVariant v = (entity == null) ? LogVariant.OAK : entity.getLogVariant();
        return TEXTURES.getOrDefault(v, TEXTURES.get(LogVariant.OAK));
    }
}
