/*
 * Lazily creates one process-wide holder; getInstance is synchronized so that concurrent first
 * calls cannot create two.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background executor. Its single thread runs the file writes in the order they were
 * queued.
 */
public class BackgroundExecutor {
    private static BackgroundExecutor instance;
    /**
     * With one thread, tasks run one at a time in submit order, so waiting on a newly queued empty
     * task waits for every earlier one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    private BackgroundExecutor() {
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
