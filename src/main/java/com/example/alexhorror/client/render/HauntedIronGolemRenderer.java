/*
 * Extends the vanilla iron golem renderer so that golems HauntedIronGolemController marks as
 * haunted get a mod texture and never show a name. Other golems keep the vanilla texture and name
 * rule.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.HauntedIronGolemController;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.IronGolemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;

public class HauntedIronGolemRenderer extends IronGolemRenderer {
    private static final ResourceLocation HAUNTED_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "alexhorror",
            "textures/entity/haunted_iron_golem.png"
    );

    public HauntedIronGolemRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(IronGolem golem) {
        if (HauntedIronGolemController.isHauntedVariant(golem)) {
            return HAUNTED_TEXTURE;
        }
        return super.m_5478_(golem);
    }

    protected boolean shouldShowName(IronGolem golem) {
        if (HauntedIronGolemController.isHauntedVariant(golem)) {
            return false;
        }
        // m_6512_ routes here, and this line calls the super version directly, so the call never
        // loops back.
        return super.m_6512_(golem);
    }

    @Override
    protected boolean m_6512_(IronGolem golem) {
        return shouldShowName(golem);
    }
}
