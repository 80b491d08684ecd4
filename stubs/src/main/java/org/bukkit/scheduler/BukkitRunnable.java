// Stand-in for Bukkit's BukkitRunnable: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Bukkit throws IllegalStateException when a runnable is scheduled twice; this stub replaces
     * the stored task instead.
     */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().schedule(plugin, this, delay, period, false);
        return task;
    }

    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        task = Bukkit.getScheduler().schedule(plugin, this, delay, -1, true);
        return task;
    }

    public synchronized int getTaskId() {
        return task.getTaskId();
    }

    public synchronized void cancel() {
        task.cancel();
    }
}
