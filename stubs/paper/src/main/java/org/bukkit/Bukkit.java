// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /**
     * Unlike Bukkit, which refuses to replace a server once one is set, this stub overwrites it on
     * each call, and until the first call every other method here throws NullPointerException.
     */
    public static void setServer(Server s) { server = s; }

    public static Logger getLogger() { return server.getLogger(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static World getWorld(UUID uid) { return server.getWorld(uid); }

    public static File getWorldContainer() { return server.getWorldContainer(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}
