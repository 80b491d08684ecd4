// Stand-in for Bukkit's BukkitTask.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit declares BukkitTask as an interface; this stub is a concrete class.
 */
public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    private final BukkitScheduler scheduler;
    volatile Future<?> future;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, BukkitScheduler scheduler) {
        this.taskId = taskId;
        this.owner = owner;
        this.scheduler = scheduler;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
        scheduler.forget(this);
    }
}
