// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: head, body, arms and legs posed by walking and looking.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    public boolean f_102817_;
    public float f_102818_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /**
     * Unlike Minecraft's, this pose ignores riding, arm poses, attack swing, idle arm bob and
     * crouch offsets; only walking, looking and body lean are set.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        float degToRad = (float) (Math.PI / 180.0);
        float stride = limbSwing * 0.6662F;
        this.f_102808_.f_104204_ = netHeadYaw * degToRad;
        this.f_102808_.f_104203_ = headPitch * degToRad;
        if (this.f_102818_ > 0.0F) {
            this.f_102808_.f_104203_ += (-(float) Math.PI / 4.0F - this.f_102808_.f_104203_) * this.f_102818_;
        }
        this.f_102810_.f_104204_ = 0.0F;
        this.f_102810_.f_104203_ = this.f_102817_ ? 0.5F : 0.0F;
        this.f_102811_.f_104203_ = (float) Math.cos(stride + Math.PI) * limbSwingAmount;
        this.f_102812_.f_104203_ = (float) Math.cos(stride) * limbSwingAmount;
        this.f_102811_.f_104204_ = 0.0F;
        this.f_102812_.f_104204_ = 0.0F;
        this.f_102811_.f_104205_ = 0.0F;
        this.f_102812_.f_104205_ = 0.0F;
        this.f_102813_.f_104203_ = (float) Math.cos(stride) * 1.4F * limbSwingAmount;
        this.f_102814_.f_104203_ = (float) Math.cos(stride + Math.PI) * 1.4F * limbSwingAmount;
        this.f_102813_.f_104204_ = 0.0F;
        this.f_102814_.f_104204_ = 0.0F;
        this.f_102809_.f_104203_ = this.f_102808_.f_104203_;
        this.f_102809_.f_104204_ = this.f_102808_.f_104204_;
    }

    public void m_8009_(boolean visible) {
        this.f_102808_.f_104207_ = visible;
        this.f_102809_.f_104207_ = visible;
        this.f_102810_.f_104207_ = visible;
        this.f_102811_.f_104207_ = visible;
        this.f_102812_.f_104207_ = visible;
        this.f_102813_.f_104207_ = visible;
        this.f_102814_.f_104207_ = visible;
    }
}
