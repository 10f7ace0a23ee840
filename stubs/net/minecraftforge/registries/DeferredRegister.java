// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: collects a mod's entries and registers them when the registry event fires.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistries.byKey(key), modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.putIfAbsent(id, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return new RegistryObject<>(id, registry);
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(registry.getRegistryKey())) {
                registered = true;
                entries.forEach((id, supplier) -> registry.register(id, supplier.get()));
            }
        });
    }
}
