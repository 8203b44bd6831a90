/*
 * Contract for registering typed listeners and posting events to them.
 */
package club.melvorio.mc.mamizou.core.events;

import java.util.function.Consumer;

public interface EventBus {
    <T extends MamizouEvent> void register(Class<T> type, Consumer<T> listener);
    void post(MamizouEvent event);
}
