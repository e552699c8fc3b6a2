/*
 * Reads the strength skill's enabled flag, id, display name and level cap from the strength
 * section of strength.yml in the plugin data folder into an immutable object. A missing file,
 * section or key falls back to a built-in default, and nothing is written back to disk.
 */
package com.cyvivik.skills.strength;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class StrengthConfig {
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;

    private StrengthConfig(boolean enabled, String skillId, String displayName, int maxLevel) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        // A configured cap of zero or below becomes 1.
        this.maxLevel = Math.max(1, maxLevel);
    }

    public static StrengthConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "strength.yml");
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("strength");
        // Created only in memory so the reads below return their defaults; the file is never saved.
        if (root == null) root = cfg.createSection("strength");

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "strength");
        String displayName = root.getString("display_name", "Strength");
        int maxLevel = root.getInt("max_level", 99);

        return new StrengthConfig(enabled, skillId, displayName, maxLevel);
    }

    public boolean isEnabled(){ return enabled; }
    public String getSkillId(){ return skillId; }
    public String getDisplayName(){ return displayName; }
    public int getMaxLevel(){ return maxLevel; }
}
