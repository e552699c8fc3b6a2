// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
