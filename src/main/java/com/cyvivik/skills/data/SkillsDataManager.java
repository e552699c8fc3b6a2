/*
 * Keeps each player's total XP per skill in memory and persists it to data.yml in the plugin data
 * folder. load rebuilds the map from the file, and save writes it back only after a change has set
 * the dirty flag. Skill ids are lower-cased on every read and write, so lookups ignore case.
 * Negative totals become zero on load, set and save. The XP methods and save are synchronized;
 * load is not.
 */
package com.cyvivik.skills.data;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central player data store for the Skills system.
 *
 * Stores TOTAL XP per skill/profession per player in a shared data.yml located in
 * the Skills plugin data folder.
 */
public final class SkillsDataManager {

    private final JavaPlugin plugin;
    private final File file;

    // uuid -> skillId -> total xp
    private final Map<UUID, Map<String, Long>> totals = new HashMap<>();

    /**
     * Set by addXp and setTotalXp, cleared by load and by a successful save.
     */
    private volatile boolean dirty = false;

    public SkillsDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        File dir = plugin.getDataFolder();
        // The folder is created up front so save has somewhere to write; the mkdirs result is not
        // checked.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.file = new File(dir, "data.yml");
    }

    public void load() {
        // Clearing first means a reload drops players no longer in the file; a missing file leaves
        // the store empty.
        totals.clear();
        if (!file.exists()) {
            return;
        }

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (String uuidStr : cfg.getKeys(false)) {
            try {
                // UUID.fromString throws IllegalArgumentException for a malformed key, which the
                // catch skips.
                UUID uuid = UUID.fromString(uuidStr);
                ConfigurationSection section = cfg.getConfigurationSection(uuidStr);
                if (section == null) continue;

                Map<String, Long> skillMap = new HashMap<>();
                for (String skillId : section.getKeys(false)) {
                    long xp = section.getLong(skillId, 0L);
                    // Keys differing only in case collapse to one entry, and the later one
                    // iterated wins.
                    skillMap.put(skillId.toLowerCase(Locale.ROOT), Math.max(0L, xp));
                }
                if (!skillMap.isEmpty()) {
                    totals.put(uuid, skillMap);
                }
            } catch (IllegalArgumentException ignored) {
                // Bad UUID key; ignore.
            }
        }
        dirty = false;
    }

    public synchronized void save() {
        // Skips the disk write when nothing changed since the last load or save.
        if (!dirty) return;

        // The file is rebuilt from the in-memory map alone, so entries missing from memory vanish
        // from disk.
        FileConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<UUID, Map<String, Long>> e : totals.entrySet()) {
            String uuidStr = e.getKey().toString();
            Map<String, Long> skills = e.getValue();
            for (Map.Entry<String, Long> s : skills.entrySet()) {
                // The dot is the YAML path separator, so each skill nests under its player's UUID
                // section.
                cfg.set(uuidStr + "." + s.getKey(), Math.max(0L, s.getValue()));
            }
        }

        try {
            cfg.save(file);
            dirty = false;
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save data.yml: " + ex.getMessage());
        }
    }

    public synchronized long addXp(UUID playerId, String skillId, long delta) {
        // Invalid input returns the current total without creating entries or setting dirty.
        if (playerId == null || skillId == null || delta <= 0L) {
            return getTotalXp(playerId, skillId);
        }

        Map<String, Long> map = totals.computeIfAbsent(playerId, k -> new HashMap<>());
        String key = skillId.toLowerCase(Locale.ROOT);
        // Example: a stored 40 plus a delta of 15 stores and returns 55.
        long total = map.getOrDefault(key, 0L) + delta;
        map.put(key, total);
        dirty = true;
        return total;
    }

    public synchronized long getTotalXp(UUID playerId, String skillId) {
        // An unknown player or skill reads as 0.
        if (playerId == null || skillId == null) return 0L;
        Map<String, Long> map = totals.get(playerId);
        if (map == null) return 0L;
        return map.getOrDefault(skillId.toLowerCase(Locale.ROOT), 0L);
    }

    public synchronized long setTotalXp(UUID playerId, String skillId, long totalXp) {
        if (playerId == null || skillId == null) return 0L;
        Map<String, Long> map = totals.computeIfAbsent(playerId, k -> new HashMap<>());
        String key = skillId.toLowerCase(Locale.ROOT);
        // A negative total is stored as 0, and the clamped value is returned.
        long clamped = Math.max(0L, totalXp);
        map.put(key, clamped);
        dirty = true;
        return clamped;
    }
}
