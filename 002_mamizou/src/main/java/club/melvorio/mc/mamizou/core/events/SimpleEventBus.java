/*
 * Dispatches events to listeners keyed by the event's exact runtime class. Register appends to a
 * list for each class, and post walks that list in registration order, passing each listener the
 * event.
 */
package club.melvorio.mc.mamizou.core.events;

import club.melvorio.mc.mamizou.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class SimpleEventBus implements EventBus {
    private final Map<Class<?>, List<Consumer<?>>> map = new ConcurrentHashMap<>();

    @Override
    public <T extends MamizouEvent> void register(Class<T> type, Consumer<T> listener) {
        // The concurrent map and copy-on-write list let registration happen during a post without
        // breaking the iteration. The same listener registered twice is called twice.
        map.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public void post(MamizouEvent event) {
        if (event == null) return;
        // Lookup uses the exact class, so listeners registered for a supertype or interface of the
        // event do not receive it.
        List<Consumer<?>> handlers = map.get(event.getClass());
        if (handlers == null) return;
        for (Consumer<?> c : handlers) {
            // A listener that throws is logged and skipped, and the remaining listeners still run.
            try { ((Consumer) c).accept(event); } catch (Exception e) { Log.error("Event listener failed for {}: {}", event.getClass().getSimpleName(), e.toString()); }
        }
    }
}
