// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
