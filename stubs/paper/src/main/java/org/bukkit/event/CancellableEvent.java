// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event;

/** The stand-in's common base of cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
