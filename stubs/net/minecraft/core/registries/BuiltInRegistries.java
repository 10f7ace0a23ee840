// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the host's registries, shared with ForgeRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final Registry<Block> BLOCK =
            create(Registries.f_256747_, "air", "net.minecraft.world.level.block.Blocks");
    // BLOCK
    public static final Registry<Block> f_256975_ = BLOCK;
    public static final Registry<Item> ITEM =
            create(Registries.f_256913_, "air", "net.minecraft.world.item.Items");
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            create(Registries.f_256939_, "pig", "net.minecraft.world.entity.EntityType");
    // ENTITY_TYPE
    public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;
    public static final Registry<SoundEvent> SOUND_EVENT =
            create(Registries.f_256840_, null, "net.minecraft.sounds.SoundEvents");
    // SOUND_EVENT
    public static final Registry<SoundEvent> f_256894_ = SOUND_EVENT;
    public static final Registry<Fluid> FLUID =
            create(Registries.f_256808_, "empty", "net.minecraft.world.level.material.Fluids");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
            create(Registries.f_256890_, null, "net.minecraft.core.particles.ParticleTypes");

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultId, String bootstrapClass) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : new ResourceLocation(defaultId), bootstrapClass);
        REGISTRIES.put(key.m_135782_(), registry);
        return registry;
    }

    // Host lookup: the registry named by the key; data-driven kinds (biomes, structures, dimensions...) start empty.
    // Forge's ForgeRegistries/DeferredRegister share these maps: registryFor(key).register(id, value) to add,
    // m_7745_/m_6612_ (by id) and m_7981_ (by value) to look up.
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registryFor(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key.m_135782_(), id -> new Registry<>(key, null, null));
    }
}
