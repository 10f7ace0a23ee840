// Stand-in for Minecraft's net.minecraft.client.model.CatModel: a cat's head, body, tail and legs posed by walking.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.Cat;

public class CatModel<T extends Cat> extends EntityModel<T> {
    private final ModelPart head;
    private final ModelPart leftHindLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightFrontLeg;

    public CatModel(ModelPart root) {
        this.head = root.m_171324_("head");
        this.leftHindLeg = root.m_171324_("left_hind_leg");
        this.rightHindLeg = root.m_171324_("right_hind_leg");
        this.leftFrontLeg = root.m_171324_("left_front_leg");
        this.rightFrontLeg = root.m_171324_("right_front_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        float stride = limbSwing * 0.6662F;
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        this.leftHindLeg.f_104203_ = (float) Math.cos(stride) * limbSwingAmount;
        this.rightHindLeg.f_104203_ = (float) Math.cos(stride + Math.PI) * limbSwingAmount;
        this.leftFrontLeg.f_104203_ = (float) Math.cos(stride + Math.PI) * limbSwingAmount;
        this.rightFrontLeg.f_104203_ = (float) Math.cos(stride) * limbSwingAmount;
    }
}
