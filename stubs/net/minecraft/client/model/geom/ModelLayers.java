// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: the vanilla model layers the renderers bake.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation f_171162_ = layer("player", "main");
    public static final ModelLayerLocation f_171164_ = layer("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    public static final ModelLayerLocation f_171166_ = layer("player_slim", "main");
    public static final ModelLayerLocation f_171272_ = layer("cat", "main");
    public static final ModelLayerLocation IRON_GOLEM = layer("iron_golem", "main");
    public static final ModelLayerLocation CHICKEN = layer("chicken", "main");

    private ModelLayers() {
    }

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
