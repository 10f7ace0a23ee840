// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: short-lived strike that hurts and ignites what stands under it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void setVisualOnly(boolean visualOnly) {
        m_20874_(visualOnly);
    }

    @Override
    public void m_8119_() {
        m_6075_();
        if (f_19797_ == 1 && !m_9236_().f_46443_) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 10000.0F, 0.8F);
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2.0F, 0.6F);
        }
        if (f_19797_ == 1 && !visualOnly && !m_9236_().f_46443_) {
            for (Entity entity : m_9236_().m_6249_(this, m_20191_().m_82377_(3.0, 3.0, 3.0), e -> e.m_6084_())) {
                entity.m_20254_(8);
                entity.m_6469_(new DamageSource("lightningBolt", null, null), 5.0F);
            }
        }
        if (--life < 0) {
            m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
