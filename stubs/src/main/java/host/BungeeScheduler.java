// Stand-in for the BungeeCord proxy's TaskScheduler: delayed, repeating and async tasks on a thread pool.
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeScheduler implements TaskScheduler {
    private final ScheduledExecutorService threads = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Proxy scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    /** @param period time between runs, or 0 for a task that runs once */
    @Override
    public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
        if (owner == null) {
            throw new NullPointerException("owner");
        }
        Task task = new Task(nextId.getAndIncrement(), owner, runnable);
        tasks.put(task.id, task);
        Runnable body = () -> {
            try {
                runnable.run();
            } catch (Throwable ex) {
                owner.getLogger().log(java.util.logging.Level.WARNING, "Task " + task.id + " encountered an exception", ex);
            } finally {
                if (period <= 0) {
                    tasks.remove(task.id);
                }
            }
        };
        task.future = period > 0 ? threads.scheduleAtFixedRate(body, delay, period, unit) : threads.schedule(body, delay, unit);
        return task;
    }

    @Override
    public void cancel(int id) {
        // An unknown id is ignored here, whereas BungeeCord's scheduler throws
        // `IllegalArgumentException`.
        Task task = tasks.get(id);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                task.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public Unsafe unsafe() {
        // Null here, whereas BungeeCord returns an object that gives access to a plugin's executor
        // service.
        return null;
    }

    public void shutdown() {
        threads.shutdownNow();
    }

    private final class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private volatile Future<?> future;

        private Task(int id, Plugin owner, Runnable runnable) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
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
            return runnable;
        }

        @Override
        public void cancel() {
            tasks.remove(id);
            if (future != null) {
                future.cancel(false);
            }
        }
    }
}
