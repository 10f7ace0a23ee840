// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: a view of the host's vanilla registry of the same key.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        this.registry = BuiltInRegistries.registryFor(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public void register(ResourceLocation id, V value) {
        registry.register(id, value);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_6612_(id).orElse(null);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }
}
