// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);
}
