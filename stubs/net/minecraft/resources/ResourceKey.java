// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: an interned (registry id, value id) pair.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    // create(registryKey, location)
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey, ResourceLocation location) {
        return intern(registryKey.location, location);
    }

    // createRegistryKey
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
        return intern(ROOT, location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + "/" + location, k -> new ResourceKey<>(registryName, location));
    }

    // location
    public ResourceLocation m_135782_() {
        return location;
    }

    // registry
    public ResourceLocation m_211136_() {
        return registryName;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
