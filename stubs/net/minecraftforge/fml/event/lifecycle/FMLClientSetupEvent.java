// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: client setup, fired on the mod bus on the client.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Work for the main thread; the host runs it at once, being on that thread already. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
