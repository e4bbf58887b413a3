package hmi.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs deferred tasks one after another, in the order they were scheduled, on one worker thread.
 */
public final class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final Scheduler INSTANCE = new Scheduler();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private Scheduler() {
    }

    /**
     * @return the scheduler shared by the whole program
     */
    public static Scheduler get() {
        return INSTANCE;
    }

    /**
     * Runs the task after the tasks scheduled before it.
     *
     * @param task the deferred task
     */
    public void scheduleDeferred(final Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Deferred task failed", ex);
            }
        });
    }
}
