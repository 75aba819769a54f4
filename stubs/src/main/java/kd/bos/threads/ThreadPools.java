// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

/** Runs a task on its own thread; awaitAll lets the console and tests wait for the tasks. */
public class ThreadPools {
    private static final List<Thread> RUNNING = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        RUNNING.add(thread);
        thread.start();
    }

    public static void awaitAll() throws InterruptedException {
        while (true) {
            Thread next;
            synchronized (ThreadPools.class) {
                RUNNING.removeIf(t -> !t.isAlive());
                if (RUNNING.isEmpty()) {
                    return;
                }
                next = RUNNING.get(0);
            }
            next.join();
        }
    }
}
