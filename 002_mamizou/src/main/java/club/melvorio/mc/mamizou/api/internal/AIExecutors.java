package club.melvorio.mc.mamizou.api.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executor for the blocking HTTP calls of the AI clients.
 */
public final class AIExecutors {
    private AIExecutors() {}

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Threads are daemons, so pending AI calls never keep the game from exiting.
     */
    private static final ThreadFactory FACTORY = r -> {
        Thread t = new Thread(r, "mamizou-ai-" + COUNTER.incrementAndGet());
        t.setDaemon(true);
        return t;
    };

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(FACTORY);
}
