// Stand-in for Minecraft's net.minecraft.core.registries.Registries: the keys naming each registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;

public final class Registries {
    // BLOCK
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    // ITEM
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    // ENTITY_TYPE
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    // SOUND_EVENT
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = key("sound_event");
    // FLUID
    public static final ResourceKey<Registry<Fluid>> f_256808_ = key("fluid");
    // PARTICLE_TYPE
    public static final ResourceKey<Registry<ParticleType<?>>> f_256890_ = key("particle_type");
    // BIOME
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    // STRUCTURE
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure");
    // DIMENSION
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }
}
