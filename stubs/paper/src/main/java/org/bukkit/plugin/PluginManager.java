// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void unregisterAll(Plugin plugin);

    void unregisterAll(Listener listener);

    /** Calls the registered handlers in priority order and returns the event. */
    <T extends Event> T callEvent(T event);

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);
}
