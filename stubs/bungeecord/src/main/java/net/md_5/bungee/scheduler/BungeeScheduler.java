// Stand-in for the scheduler of a BungeeCord proxy (not served by any registry): runs plugin tasks on a thread
// pool, each while holding the proxy, so that a stop waits for the task that asked for it.
package net.md_5.bungee.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeScheduler implements TaskScheduler {

    /**
     * At most two tasks run at a time here, and since each holds the proxy only one proceeds;
     * BungeeCord gives each task its own thread.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    @Override
    public void cancel(int id) {
        Task task = tasks.remove(id);
        if (task != null && task.future != null) {
            task.future.cancel(false);
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                task.cancel();
                count++;
            }
        }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    /** A period of 0 runs the task once. */
    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(lastId.incrementAndGet(), owner, task);
        Runnable body = () -> {
            synchronized (ProxyServer.getInstance()) {
                if (!tasks.containsKey(scheduled.id)) {
                    return;
                }
                try {
                    task.run();
                } catch (Throwable ex) {
                    ProxyServer.getInstance().getLogger().warning("Task " + scheduled.id + " encountered an exception");
                    ex.printStackTrace();
                }
            }
            if (period <= 0) {
                tasks.remove(scheduled.id);
            }
        };
        tasks.put(scheduled.id, scheduled);
        // A repeating task runs at a fixed rate, where BungeeCord waits the period after each run
        // ends.
        scheduled.future = period > 0 ? executor.scheduleAtFixedRate(body, delay, period, unit) : executor.schedule(body, delay, unit);
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    private final class Task implements ScheduledTask {
        final int id;
        final Plugin owner;
        final Runnable task;
        volatile Future<?> future;

        Task(int id, Plugin owner, Runnable task) {
            this.id = id;
            this.owner = owner;
            this.task = task;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            BungeeScheduler.this.cancel(id);
        }
    }
}
