/*
 * A lazily made singleton around one cached thread pool, which AdRequest2 and AsyncProxyTask reach
 * directly through the executor field.
 */
package app.startup.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background executor for stats, pings and requests.
 */
public class StatSubmitter {
    public static StatSubmitter instance;
    public ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized StatSubmitter getInstance() {
        if (instance == null) {
            instance = new StatSubmitter();
        }
        return instance;
    }

    public void submit(Runnable task) {
        executor.submit(task);
    }

    public void stop() {
        // After this the pool refuses new tasks, and the singleton keeps the same shut-down
        // executor.
        executor.shutdownNow();
    }
}
