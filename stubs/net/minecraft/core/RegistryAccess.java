// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: a level's view of the registries (all share the host's registries).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    // registryOrThrow: the built-in registry for the key, or a (shared, initially empty) one for data-driven kinds
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<Registry<E>> typed = (ResourceKey<Registry<E>>) key;
        return BuiltInRegistries.registryFor(typed);
    }
}
