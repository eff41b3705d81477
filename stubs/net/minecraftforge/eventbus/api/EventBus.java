package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Forge's event bus: calls each registered object's @SubscribeEvent methods that take the event. */
public class EventBus {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        listeners.add(target);
    }

    /**
     * Unlike Forge's post, returns no cancel flag and ignores handler priority, calling handlers
     * in registration order.
     */
    public void post(Object event) {
        for (Object target : listeners) {
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(target, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Event handler " + method + " failed", e);
                    }
                }
            }
        }
    }
}
