// Stand-in for Minecraft's net.minecraft.client.model.IronGolemModel: a golem's head and legs posed by walking.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemModel<T extends IronGolem> extends EntityModel<T> {
    private final ModelPart head;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public IronGolemModel(ModelPart root) {
        this.head = root.m_171324_("head");
        this.rightLeg = root.m_171324_("right_leg");
        this.leftLeg = root.m_171324_("left_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        this.rightLeg.f_104203_ = -1.5F * (float) Math.sin(limbSwing * 0.6662F) * limbSwingAmount;
        this.leftLeg.f_104203_ = 1.5F * (float) Math.sin(limbSwing * 0.6662F) * limbSwingAmount;
    }
}
