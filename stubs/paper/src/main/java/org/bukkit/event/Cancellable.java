// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
