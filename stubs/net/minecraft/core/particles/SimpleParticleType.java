// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: a particle type with no settings, which is its own options.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.PARTICLE_TYPE.m_7981_(this));
    }
}
