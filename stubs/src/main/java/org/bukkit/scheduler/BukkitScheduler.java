// Stand-in for Bukkit's scheduler: 20 ticks a second, sync tasks on the one server thread,
// async tasks on other threads; a task asked for with no plugin, or a disabled one, is refused.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private final Logger logger;
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async thread");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<Integer, BukkitTask>();

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false).getTaskId();
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    /** @param period ticks between runs, or below 1 for a task that runs once */
    BukkitTask schedule(Plugin plugin, final Runnable runnable, long delay, long period, final boolean async) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException for a disabled plugin; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        final BukkitTask task = new BukkitTask(nextId.getAndIncrement(), plugin, this);
        tasks.put(task.getTaskId(), task);
        final Runnable body = () -> {
            if (task.isCancelled()) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Task #" + task.getTaskId() + " for " + plugin.getName() + " generated an exception", ex);
            }
        };
        Runnable onServerThread = async ? () -> asyncThreads.execute(body) : body;
        // Bukkit treats a period of 0 as 1, so that task repeats every tick; here any period below
        // 1, 0 included, makes the task run only once.
        if (period > 0) {
            task.future = serverThread.scheduleAtFixedRate(onServerThread, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            task.future = serverThread.schedule(() -> {
                onServerThread.run();
                forget(task);
            }, Math.max(0, delay) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    void forget(BukkitTask task) {
        tasks.remove(task.getTaskId());
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks.values()) {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        }
    }

    /** Runs the call on the server thread and waits for its result (the server's own console and hosts use it). */
    public <T> T callOnServerThread(Callable<T> call) throws InterruptedException, ExecutionException {
        return serverThread.submit(call).get();
    }

    public void shutdown() {
        serverThread.shutdownNow();
        asyncThreads.shutdownNow();
    }
}
