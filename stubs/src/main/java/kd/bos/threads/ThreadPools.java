// Stand-in for the platform's thread pools: one shared pool for one-off jobs, which the runner and
// the tests can wait on, and fixed pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log log = LogFactory.getLog(ThreadPools.class);

    private static final ExecutorService SHARED = newExecutorService("shared", 4);

    private static final AtomicInteger PENDING = new AtomicInteger();

    public static void executeOnce(String name, Runnable job) {
        PENDING.incrementAndGet();
        SHARED.execute(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                log.error("job {} failed", name, e);
            } finally {
                synchronized (PENDING) {
                    PENDING.decrementAndGet();
                    PENDING.notifyAll();
                }
            }
        });
    }

    /** Waits until the shared pool has no job left, jobs started by jobs included. */
    public static void awaitIdle() throws InterruptedException {
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                PENDING.wait();
            }
        }
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = job -> {
            Thread thread = new Thread(job, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newFixedThreadPool(threads, factory);
    }
}
