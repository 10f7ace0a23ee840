package com.example.alexhorror.client.model;

import com.example.alexhorror.entity.FakePlayerMinerEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Специализированная модель для FakePlayerMinerEntity, которая может
 * активировать анимацию майнинга.
 */
public class FakePlayerMinerModel extends PlayerModel<FakePlayerMinerEntity> {

    public FakePlayerMinerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void m_6973_(FakePlayerMinerEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Вызываем базовую логику, которая настроит все конечности
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Если сущность активно добывает блок, накладываем нашу анимацию
        if (entity.isMiningActive()) {
            applyMiningAnimation(entity, ageInTicks);
        }
    }

    /**
     * Применяет кадровую анимацию для удара по блоку.
     */
    private void applyMiningAnimation(FakePlayerMinerEntity entity, float ageInTicks) {
        int miningTicks = entity.getMiningTicks();
        float cycleProgress = miningTicks % 10 / 10.0F;

        float swingProgress = (float) Math.sin(cycleProgress * Math.PI);

        float minAngle = -1.5707964F; // -90 градусов
        float maxAngle = -0.2617994F; // -15 градусов

        float armAngle = Mth.m_14179_(swingProgress, minAngle, maxAngle);

        // --- ПРИМЕНЯЕМ ВЫЧИСЛЕННЫЙ УГОЛ ---
        // Принудительно устанавливаем угол правой руки.

        this.f_102811_.f_104203_ = armAngle;

        // С небольшим боковым движением для динамики
        this.f_102811_.f_104204_ = 0.1F * (float)Math.sin(cycleProgress * Math.PI);

        // Левая рука в спокойном состоянии
        this.f_102812_.f_104203_ = -0.2F;
        this.f_102812_.f_104204_ = 0.0F;
        this.f_102812_.f_104205_ = 0.0F;

        // Делаем анимацию более мощной, наклоняя корпус вперед
        this.f_102810_.f_104203_ = 0.1F;

        // Отключаем анимацию ног во время удара
        this.f_102814_.f_104203_ = 0.0F;
        this.f_102813_.f_104203_ = 0.0F;
        this.f_102814_.f_104204_ = 0.0F;
        this.f_102813_.f_104204_ = 0.0F;
    }
}
