// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File file;
    private URLClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server that loads the plug-in, before onLoad. */
    public final void init(Server server, PluginMeta meta, File dataFolder, File file, URLClassLoader classLoader,
                           Logger logger, Map<String, PluginCommand> commands) {
        this.server = server; this.meta = meta; this.dataFolder = dataFolder; this.file = file;
        this.classLoader = classLoader; this.logger = logger; this.commands = commands;
    }

    public void onLoad() { }

    @Override public void onEnable() { }

    @Override public void onDisable() { }

    @Override public final String getName() { return meta.getName(); }

    @Override public final PluginMeta getPluginMeta() { return meta; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final Server getServer() { return server; }

    @Override public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(java.util.Locale.ROOT)); }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * No defaults are read from the jar's config.yml here, unlike Bukkit's reloadConfig, which
     * sets them as the configuration's defaults.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** A file packed in the plug-in's own jar, or null. */
    public InputStream getResource(String path) {
        try {
            URL url = classLoader.findResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            // An existing file is kept silently here, where Bukkit logs a warning that it already
            // exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
