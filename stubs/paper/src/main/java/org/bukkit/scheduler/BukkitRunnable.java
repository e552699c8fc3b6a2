// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }

    public synchronized int getTaskId() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.getTaskId();
    }

    private synchronized BukkitTask setup(BukkitTask t) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = t;
        return t;
    }

    public BukkitTask runTask(Plugin plugin) { return setup(Bukkit.getScheduler().runTask(plugin, this)); }

    public BukkitTask runTaskLater(Plugin plugin, long delay) { return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay)); }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) { return setup(Bukkit.getScheduler().runTaskAsynchronously(plugin, this)); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period));
    }
}
