// Stand-in for Anomaly Rephased's net.mcreator.anomalyrephased.entity.ADarknessEntity: the darkness anomaly, with its texture and despawn flag in synched data.
package net.mcreator.anomalyrephased.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class ADarknessEntity extends Monster {
    public static final EntityDataAccessor<Boolean> DATA_DespawnCalled = SynchedEntityData.m_135353_(ADarknessEntity.class, EntityDataSerializers.f_135035_);
    public static final EntityDataAccessor<String> DATA_texture = SynchedEntityData.m_135353_(ADarknessEntity.class, EntityDataSerializers.f_135030_);

    public ADarknessEntity(EntityType<? extends ADarknessEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_DespawnCalled, false);
        this.f_19804_.m_135372_(DATA_texture, "a_darkness");
    }

    public void setTexture(String texture) {
        this.f_19804_.m_135381_(DATA_texture, texture);
    }
}
