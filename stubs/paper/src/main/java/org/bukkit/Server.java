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

public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    File getWorldContainer();

    boolean isPrimaryThread();

    File getUpdateFolderFile();

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
