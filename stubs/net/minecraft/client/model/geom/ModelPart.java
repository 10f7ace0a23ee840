// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a named model bone with rotation, scale, visibility and children.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = this.children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }
}
