// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: common setup, fired on the mod bus after registration.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    /** Work for the main thread; the host runs it at once, being on that thread already. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
