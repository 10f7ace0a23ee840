// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: bakes a layer into a part tree with the vanilla part names.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    private static final List<String> HUMANOID = List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    private static final Map<String, List<String>> PARTS = Map.of(
            "player", HUMANOID,
            "player_slim", HUMANOID,
            "cat", List.of("head", "body", "tail1", "tail2", "left_hind_leg", "right_hind_leg", "left_front_leg", "right_front_leg"),
            "iron_golem", List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg"),
            "chicken", List.of("head", "beak", "red_thing", "body", "right_leg", "left_leg", "right_wing", "left_wing"));

    public ModelPart m_171103_(ModelLayerLocation layer) {
        List<String> names = PARTS.get(layer.model().m_135815_());
        if (names == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (String name : names) {
            children.put(name, new ModelPart(Map.of()));
        }
        return new ModelPart(children);
    }
}
