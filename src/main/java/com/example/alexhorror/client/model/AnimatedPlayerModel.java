package com.example.alexhorror.client.model;

import com.example.alexhorror.entity.FakePlayerAnimationState;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Версия PlayerModel, которая читает состояния расстановки блоков, майнинга и бегства из текущей сущности
 * и применяет соответствующие анимации к конечностям.
 */
public class AnimatedPlayerModel<T extends LivingEntity & FakePlayerAnimationState> extends PlayerModel<T> {

    public AnimatedPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        if (entity.isPlacingBlocksActive()) {
            applyPlacingAnimation(entity);
        } else if (entity.isMiningActive() && entity.getMiningAnimationStyle() == FakePlayerAnimationState.MiningAnimationStyle.KEYFRAME) {
            applyKeyframeMiningAnimation(entity, ageInTicks);
        } else if (entity.isFleeingActive()) {
            limbSwingAmount = Mth.m_14036_(limbSwingAmount, 0.0F, 1.0F);
            applyFleeingAnimation(limbSwing, limbSwingAmount);
        }
        // Idle animation is handled by the base model
    }

    private void applyKeyframeMiningAnimation(T entity, float ageInTicks) {
        // Простая кадровая анимация: поднять руку, удар вниз, вернуть
        float partialTick = ageInTicks - (float) Math.floor(ageInTicks);
        float miningTime = entity.getMiningTicks() + partialTick;
        // один цикл ~10 тиков
        float cycleProgress = (miningTime % 10f) / 10f; // 0..1
        // Сделаем равномерный взмах туда-сюда (sin), чтобы видеть движение постоянно
        float swingProgress = (float) Math.sin(cycleProgress * Math.PI); // 0..1..0

        float minAngle = -1.5707964f; // -90° (рука вверх)
        float maxAngle = -0.2617994f; // -15° (лёгкий наклон при ударе)
        float armAngle = Mth.m_14179_(swingProgress, minAngle, maxAngle);

        boolean isRightHanded = entity.m_5737_() == HumanoidArm.RIGHT;
        if (isRightHanded) {
            this.f_102811_.f_104203_ = armAngle; // правая рука
            this.f_102811_.f_104204_ = 0.1F * (float)Math.sin(cycleProgress * Math.PI);
            // левая рука — поддержка
            this.f_102812_.f_104203_ = -0.2F;
            this.f_102812_.f_104204_ = 0.0F;
            this.f_102812_.f_104205_ = 0.0F;
        } else {
            this.f_102812_.f_104203_ = armAngle; // левая рука
            this.f_102812_.f_104204_ = -0.1F * (float)Math.sin(cycleProgress * Math.PI);
            this.f_102811_.f_104203_ = -0.2F;
            this.f_102811_.f_104204_ = 0.0F;
            this.f_102811_.f_104205_ = 0.0F;
        }
        // Корпус подаётся вперёд для мощности удара
        this.f_102810_.f_104203_ = 0.1F;
        // Ноги статично
        this.f_102814_.f_104203_ = 0.0F;
        this.f_102813_.f_104203_ = 0.0F;
        this.f_102814_.f_104204_ = 0.0F;
        this.f_102813_.f_104204_ = 0.0F;
    }

    private void applyPlacingAnimation(T entity) {
        // Имитация расстановки блоков: повторяющиеся движения рукой вниз вперёд, ноги статичны, корпус слегка вперёд
        boolean isRightHanded = entity.m_5737_() == HumanoidArm.RIGHT;
        float cycle = entity.f_19797_ % 6; // короткий цикл
        float t = (float)(cycle / 6.0f);
        // качающаяся амплитуда основной руки
        double swing = Math.sin(t * Math.PI);
        float armAngle = Mth.m_14179_((float) ((swing + 1.0) * 0.5), -1.05f, -0.35f); // вниз вперёд

        if (isRightHanded) {
            this.f_102811_.f_104203_ = armAngle; // правая рука
            this.f_102811_.f_104204_ = 0.0F;
            this.f_102811_.f_104205_ = 0.0F;
            // вторая рука слегка приподнята и развёрнута
            this.f_102812_.f_104203_ = -0.25F;
            this.f_102812_.f_104204_ = 0.25F;
            this.f_102812_.f_104205_ = 0.0F;
        } else {
            this.f_102812_.f_104203_ = armAngle; // левая рука
            this.f_102812_.f_104204_ = 0.0F;
            this.f_102812_.f_104205_ = 0.0F;
            this.f_102811_.f_104203_ = -0.25F;
            this.f_102811_.f_104204_ = -0.25F;
            this.f_102811_.f_104205_ = 0.0F;
        }
        this.f_102810_.f_104203_ = 0.05F;
        this.f_102814_.f_104203_ = 0.0F;
        this.f_102813_.f_104203_ = 0.0F;
    }

    private void applyFleeingAnimation(float limbSwing, float limbSwingAmount) {
        // Более энергичный бег: увеличенный шаг ног и амплитуда рук
        float urgencyMultiplier = 1.5F;
        this.f_102813_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier) * 1.4F * limbSwingAmount;
        this.f_102814_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier + 3.1415927F) * 1.4F * limbSwingAmount;
        this.f_102811_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier + 3.1415927F) * limbSwingAmount * 0.8F;
        this.f_102812_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F * urgencyMultiplier) * limbSwingAmount * 0.8F;
        // Небольшое наклонение корпуса вперёд
        this.f_102810_.f_104203_ = 0.1F;
    }
}
