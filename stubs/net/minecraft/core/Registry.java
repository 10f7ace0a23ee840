// Stand-in for Minecraft's net.minecraft.core.Registry: a real two-way map id <-> value that vanilla constants and DeferredRegister fill.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final String bootstrapClass;
    private volatile boolean bootstrapped;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    /**
     * defaultId: answered by getKey/get for unknown entries (as the host's defaulted registries do), or null.
     * bootstrapClass: the vanilla constants class (e.g. Blocks) loaded before the first lookup so its values are registered.
     */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, String bootstrapClass) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrapClass = bootstrapClass;
        this.bootstrapped = bootstrapClass == null;
    }

    // register(registry, id, value)
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    // Host registration hook shared by vanilla constants and Forge's DeferredRegister/ForgeRegistries.
    // Registering an id again replaces the earlier value (the host may start several times in one JVM).
    public synchronized T register(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null && old != value) {
            byValue.remove(old);
        }
        byValue.put(value, id);
        holders.put(id, new Holder.Reference<>(ResourceKey.m_135785_(key, id), value));
        return value;
    }

    private void bootstrap() {
        if (!bootstrapped) {
            // Minecraft's registries are filled at game startup, not on first lookup as here. The
            // flag is set before the load so that lookups made by the constants class's own static
            // initialisers do not try to load it again.
            bootstrapped = true;
            try {
                Class.forName(bootstrapClass, true, Registry.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // the constants class is not part of this build
            }
        }
    }

    // getKey(value)
    public ResourceLocation m_7981_(T value) {
        bootstrap();
        synchronized (this) {
            ResourceLocation id = byValue.get(value);
            return id != null ? id : defaultId;
        }
    }

    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    // get(id)
    public T m_7745_(ResourceLocation id) {
        bootstrap();
        synchronized (this) {
            T value = id == null ? null : byId.get(id);
            return value != null || defaultId == null ? value : byId.get(defaultId);
        }
    }

    // getOptional(id)
    public Optional<T> m_6612_(ResourceLocation id) {
        bootstrap();
        synchronized (this) {
            return Optional.ofNullable(id == null ? null : byId.get(id));
        }
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return m_6612_(id);
    }

    // wrapAsHolder(value): the registered reference, or a direct holder for an unregistered value
    public Holder<T> m_263177_(T value) {
        bootstrap();
        synchronized (this) {
            ResourceLocation id = byValue.get(value);
            Holder.Reference<T> ref = id == null ? null : holders.get(id);
            return ref != null ? ref : new Holder.Direct<>(value);
        }
    }

    // getHolderOrThrow(key)
    public Holder.Reference<T> m_246971_(ResourceKey<T> valueKey) {
        bootstrap();
        synchronized (this) {
            Holder.Reference<T> ref = holders.get(valueKey.m_135782_());
            if (ref == null) {
                throw new IllegalStateException("Missing key in " + key + ": " + valueKey);
            }
            return ref;
        }
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        synchronized (this) {
            return new ArrayList<>(byId.values()).iterator();
        }
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
