// Stand-in for the Velocity proxy (not the real Velocity): just the host's part FinExBans needs.
package standin;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A few daemon threads; failures are printed and a repeating task keeps repeating. */
final class Tasks implements Scheduler {

    private final AtomicInteger count = new AtomicInteger();
    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(3, r -> {
        Thread t = new Thread(r, "standin-scheduler-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    Tasks() {
        pool.setRemoveOnCancelPolicy(true);
    }

    /**
     * The plugin argument is ignored in this stub, unlike Velocity, which rejects an object that
     * is not a registered plugin.
     */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Runnable safe = () -> {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        System.err.println("[standin] scheduled task failed:");
                        e.printStackTrace();
                    }
                };
                try {
                    ScheduledFuture<?> f = repeat > 0
                        ? pool.scheduleAtFixedRate(safe, delay, repeat, TimeUnit.MILLISECONDS)
                        : pool.schedule(safe, delay, TimeUnit.MILLISECONDS);
                    return () -> f.cancel(false);
                } catch (RejectedExecutionException e) {
                    return () -> { };   // the scheduler has stopped
                }
            }
        };
    }

    void stop() {
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
