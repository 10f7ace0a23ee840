/*
 * A chicken that keeps plain chicken behaviour and attributes but replaces its idle, hurt and
 * death sounds with mod sounds and speaks at a lower pitch. The idle sound is drawn from three
 * sounds and the hurt and death sounds from a shared pair. Each pick is random on every call.
 */
package com.example.alexhorror.entity;

import com.example.alexhorror.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.level.Level;

public class StaringChickenEntity extends Chicken {

    private static final float PITCH_MULTIPLIER = 0.8F;

    public StaringChickenEntity(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }

    /**
     * Being static with the parent's name, this hides rather than overrides, and returns the same
     * builder as a plain chicken.
     */
    public static AttributeSupplier.Builder m_28263_() {
        return Chicken.m_28263_();
    }

    // ------------------------------------------------------------------
    // Sound overrides
    // ------------------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() {
        // Idle: rotate randomly between the three idle sounds
        int roll = this.f_19796_.m_188503_(3);
        // nextInt(3) yields 0, 1 or 2, giving each idle sound about a one-in-three chance per
        // call.
        if (roll == 0) return ModSounds.CHICKEN_IDLE1.get();
        if (roll == 1) return ModSounds.CHICKEN_IDLE2.get();
        return ModSounds.CHICKEN_IDLE3.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return getRandomHurtOrDeathSound();
    }

    @Override
    protected SoundEvent m_5592_() {
        return getRandomHurtOrDeathSound();
    }

    /**
     * Hurt and death share this pool, choosing either sound with even odds.
     */
    private SoundEvent getRandomHurtOrDeathSound() {
        return this.f_19796_.m_188499_()
                ? ModSounds.CHICKEN_WHENHITORDIES1.get()
                : ModSounds.CHICKEN_WHENHITORDIES2.get();
    }

    // ------------------------------------------------------------------
    // Pitch override
    // ------------------------------------------------------------------

    @Override
    public float m_6100_() {
        // Scales whatever pitch the parent picks, so a base of 1.0 becomes 0.8 and every call is
        // 20 percent lower.
        return super.m_6100_() * PITCH_MULTIPLIER;
    }
}
