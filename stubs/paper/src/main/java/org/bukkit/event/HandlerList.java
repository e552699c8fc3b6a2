// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() { }

    public static void unregisterAll(Plugin plugin) { Bukkit.getPluginManager().unregisterAll(plugin); }

    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregisterAll(listener); }
}
