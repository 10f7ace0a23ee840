// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: dispatches events to listeners by event type, honouring cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)
                        || Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
                }
                method.setAccessible(true);
                listeners.add(new MethodListener(params[0], method, isClass ? null : target));
            }
            if (isClass) {
                break;
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        listeners.add(new UntypedListener(consumer));
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new TypedListener(eventType, consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled()) {
                break;
            }
            listener.accept(event);
        }
        return event.isCanceled();
    }

    /** Host hook: drops every listener, for a launcher that starts the mod again in the same JVM. */
    public void clear() {
        listeners.clear();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    private interface Listener {
        void accept(Event event);
    }

    private record MethodListener(Class<?> type, Method method, Object owner) implements Listener {
        @Override
        public void accept(Event event) {
            if (!type.isInstance(event)) {
                return;
            }
            try {
                method.invoke(owner, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) {
                    throw re;
                }
                if (cause instanceof Error err) {
                    throw err;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record TypedListener(Class<?> type, Consumer<?> consumer) implements Listener {
        @Override
        @SuppressWarnings("unchecked")
        public void accept(Event event) {
            if (type.isInstance(event)) {
                ((Consumer<Event>) consumer).accept(event);
            }
        }
    }

    /**
     * A lambda's event type is erased, so the first event of each class is tried: a ClassCastException raised by the
     * lambda's own parameter cast (its frames are hidden, so the top frame is this class) means the type does not match.
     */
    private static final class UntypedListener implements Listener {
        private final Consumer<?> consumer;
        private final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        UntypedListener(Consumer<?> consumer) {
            this.consumer = consumer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void accept(Event event) {
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) {
                return;
            }
            try {
                ((Consumer<Event>) consumer).accept(event);
                accepts.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (known == null && trace.length > 0 && trace[0].getClassName().startsWith(EventBus.class.getName())) {
                    accepts.put(event.getClass(), Boolean.FALSE);
                    return;
                }
                throw e;
            }
        }
    }
}
