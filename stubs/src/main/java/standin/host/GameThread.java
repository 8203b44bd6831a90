// Stand-in host hub: the single game thread and its queue of tasks from other threads.
package standin.host;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class GameThread {
    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile Thread thread;

    private GameThread() {}

    public static void submit(Runnable task) {
        QUEUE.add(task);
    }

    public static boolean isGameThread() {
        return Thread.currentThread() == thread;
    }

    /** The calling thread becomes the game thread. */
    public static void bind() {
        thread = Thread.currentThread();
    }

    /** Runs the queued tasks, and those they queue, until the queue is empty. */
    public static void runQueued() {
        Runnable task;
        while ((task = QUEUE.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[host] queued task failed: " + e);
                e.printStackTrace();
            }
        }
    }
}
