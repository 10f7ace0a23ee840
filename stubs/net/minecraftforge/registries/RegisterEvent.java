// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent: fired on the mod bus once per registry; DeferredRegisters add their entries then.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Host hook: fires the event for every registry, in Forge's order. */
    public static void postAll(IEventBus modBus) {
        for (IForgeRegistry<?> registry : ForgeRegistries.inOrder()) {
            modBus.post(new RegisterEvent(registry.getRegistryKey()));
        }
    }
}
