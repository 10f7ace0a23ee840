// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the vanilla particles the code spawns, registered under their ids.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    // PORTAL
    public static final SimpleParticleType f_123760_ = register("portal", new SimpleParticleType(false));

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String id, SimpleParticleType type) {
        return (SimpleParticleType) BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation(id), type);
    }
}
