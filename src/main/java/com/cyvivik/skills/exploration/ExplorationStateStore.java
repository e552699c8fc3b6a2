/*
 * Persists each player's discovered landmarks and per-world biome names in a YAML file in the
 * plugin data folder, under players.<uuid>.landmarks and players.<uuid>.biomes.<worldKey>. load
 * must run first, because it creates the file if needed and assigns the configuration that every
 * other method reads. Additions only mark the data dirty, and save writes to disk only when
 * something changed.
 */
package com.cyvivik.skills.exploration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExplorationStateStore {
    private final JavaPlugin plugin;
    private final File file;
    private FileConfiguration cfg;
    private boolean dirty;

    public ExplorationStateStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "exploration_data.yml");
    }

    public void load() {
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException ignored) {}
        }
        this.cfg = YamlConfiguration.loadConfiguration(file);
        if (cfg.getConfigurationSection("players") == null) {
            cfg.createSection("players");
        }
    }

    public void save() {
        // An I/O failure leaves dirty set, so the next save retries the write.
        if (!dirty) return;
        try {
            cfg.save(file);
            dirty = false;
        } catch (IOException ignored) {}
    }

    // ----- landmarks -----
    public Set<String> getDiscoveredLandmarks(UUID uid) {
        String base = "players." + uid + ".landmarks";
        List<String> list = cfg.getStringList(base);
        // Returns a new set on each call, so callers may change it without affecting stored data;
        // a missing path yields an empty set.
        return new LinkedHashSet<String>(list);
    }

    public boolean addLandmark(UUID uid, String id) {
        String base = "players." + uid + ".landmarks";
        Set<String> set = new LinkedHashSet<String>(cfg.getStringList(base));
        boolean added = set.add(id);
        // The ordered set ignores duplicates and keeps first-seen order; only a real addition
        // rewrites the list and marks the file dirty.
        if (added) { cfg.set(base, new ArrayList<String>(set)); dirty = true; }
        return added;
    }

    // ----- biomes -----
    public Set<String> getDiscoveredBiomes(UUID uid, String worldKey) {
        String base = "players." + uid + ".biomes." + worldKey;
        List<String> list = cfg.getStringList(base);
        return new LinkedHashSet<String>(list);
    }

    public boolean addBiome(UUID uid, String worldKey, String biomeName) {
        String base = "players." + uid + ".biomes." + worldKey;
        Set<String> set = new LinkedHashSet<String>(cfg.getStringList(base));
        boolean added = set.add(biomeName);
        if (added) { cfg.set(base, new ArrayList<String>(set)); dirty = true; }
        return added;
    }
}
