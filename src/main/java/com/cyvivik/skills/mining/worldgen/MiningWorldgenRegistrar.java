/*
 * Wires ore generation into the server. register creates a MiningOrePopulator listener for the
 * OreGenManager and starts a repeating main-thread task calling drainOnce with an increasing run
 * counter. unregister cancels that task and removes the listener. register does nothing if the
 * plugin or manager is disabled or if either piece is already active, so repeated calls never
 * double-schedule.
 */
package com.cyvivik.skills.mining.worldgen;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class MiningWorldgenRegistrar {

    private final OreGenManager manager;
    private MiningOrePopulator populator;
    private int workerTaskId = -1;
    private long runCounter = 0L;

    public MiningWorldgenRegistrar(OreGenManager manager) {
        this.manager = manager;
    }

    public void register(JavaPlugin plugin) {
        if (plugin == null || !plugin.isEnabled()) return;
        if (manager == null || !manager.isEnabled()) return;
        if (workerTaskId != -1 || populator != null) return; // already registered

        // Register populator
        populator = new MiningOrePopulator(manager);
        Bukkit.getPluginManager().registerEvents(populator, plugin);

        // Start scheduler that drains the queue
        int interval = Math.max(1, manager.getWorkerIntervalTicks());
        // First run after 1 tick, then every interval ticks (at least 1); a failing drain is
        // logged and swallowed so the timer keeps running.
        workerTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try { manager.drainOnce(++runCounter); } catch (Throwable t) { plugin.getLogger().warning("[Oregen] Worker tick failed: " + t); }
        }, 1L, interval).getTaskId();
    }

    public void unregister(JavaPlugin plugin) {
        try {
            if (workerTaskId != -1) {
                Bukkit.getScheduler().cancelTask(workerTaskId);
                workerTaskId = -1;
            }
        } catch (Throwable ignored) {}
        try {
            if (populator != null) {
                HandlerList.unregisterAll(populator);
                populator = null;
            }
        } catch (Throwable ignored) {}
    }
}
