// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: register handlers and post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the static @SubscribeEvent methods of a Class, or the instance @SubscribeEvent methods of an object. */
    void register(Object target);

    /** Listener whose event type is unknown at runtime: it receives the events its parameter type accepts. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Host form with the event type given. */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer);

    /** Dispatches the event; returns true when it was cancelled. */
    boolean post(Event event);
}
