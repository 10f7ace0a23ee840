// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: a registry entry resolved once its registry event has fired.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;

    RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    @Override
    public T get() {
        T resolved = resolve();
        if (resolved == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return resolved;
    }

    public boolean isPresent() {
        return resolve() != null;
    }

    @SuppressWarnings("unchecked")
    private T resolve() {
        return (T) registry.getValue(name);
    }
}
