// Stand-in for Minecraft's net.minecraft.tags.TagKey: a named tag of one registry, holding its members' ids.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TagKey<T> {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<ResourceLocation> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    // registry
    public ResourceKey<? extends Registry<T>> f_203867_() {
        return registry;
    }

    // location
    public ResourceLocation f_203868_() {
        return location;
    }

    // create(registry, location): interned, so every holder of the same tag sees the same members
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + "#" + location, k -> new TagKey<>(registry, location));
    }

    // Host: declares members by id ("oak_log" or "mod:thing").
    public TagKey<T> add(String... ids) {
        for (String id : ids) {
            members.add(new ResourceLocation(id));
        }
        return this;
    }

    // Host membership check by id.
    public boolean contains(ResourceLocation id) {
        return id != null && members.contains(id);
    }

    // Host membership check by value, through the value's id in its registry (what BlockState.is(tag) and the like use).
    public boolean containsValue(T value) {
        return contains(BuiltInRegistries.registryFor(registry).m_7981_(value));
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
