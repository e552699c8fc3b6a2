// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    FileConfiguration getConfig();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
