/*
 * Reads the fishing section of fishing.yml once, in load, and captures every setting in final
 * fields of a new instance, falling back to hard-coded defaults for each missing section or key.
 * XP comes in two layers: per-category defaults for fish, treasure, junk and entity catches, and
 * per-Material or per-EntityType overrides. Every numeric value is clamped to be non-negative,
 * either while parsing overrides or in the constructor. Names that match no enum constant are
 * skipped, so one typo loses only that entry.
 */
package com.cyvivik.skills.fishing;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads fishing.yml keys and exposes typed accessors.
 */
public final class FishingConfig {
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;

    private final boolean requireRod;
    private final boolean openWaterRequired;
    private final boolean debug;

    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;
    /**
     * Minimum milliseconds configured between catches; clamped to 0 or more.
     */
    private final long minCatchIntervalMs;
    private final boolean rateLimitEnabled;
    private final long maxXpPerSecond;

    /**
     * Category default awards, each clamped to 0 or more by the constructor.
     */
    private final long defFish;
    private final long defTreasure;
    private final long defJunk;
    private final long defEntity;

    /**
     * Overrides hold only names that parsed; values are already non-negative when stored.
     */
    private final Map<Material, Long> materialOverrides;
    private final Map<EntityType, Long> entityOverrides;

    private FishingConfig(boolean enabled, String skillId, String displayName, int maxLevel, boolean requireRod, boolean openWaterRequired,
                         boolean debug, boolean msgActionbar, boolean msgLevelupChat, boolean ignoreCreative, boolean ignoreSpectator,
                         long minCatchIntervalMs, boolean rateLimitEnabled, long maxXpPerSecond,
                         long defFish, long defTreasure, long defJunk, long defEntity,
                         Map<Material, Long> materialOverrides, Map<EntityType, Long> entityOverrides) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        this.maxLevel = maxLevel;
        this.requireRod = requireRod;
        this.openWaterRequired = openWaterRequired;
        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;
        this.debug = debug;
        this.ignoreCreative = ignoreCreative;
        this.ignoreSpectator = ignoreSpectator;
        // Negative settings from the file become 0 here, e.g. min_catch_interval_ms: -100 becomes
        // 0.
        this.minCatchIntervalMs = Math.max(0L, minCatchIntervalMs);
        this.rateLimitEnabled = rateLimitEnabled;
        this.maxXpPerSecond = Math.max(0L, maxXpPerSecond);
        this.defFish = Math.max(0L, defFish);
        this.defTreasure = Math.max(0L, defTreasure);
        this.defJunk = Math.max(0L, defJunk);
        this.defEntity = Math.max(0L, defEntity);
        this.materialOverrides = materialOverrides;
        this.entityOverrides = entityOverrides;
    }

    public static FishingConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "fishing.yml");
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = cfg.getConfigurationSection("fishing");
        if (root == null) root = cfg.createSection("fishing"); // defaults-only

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "fishing");
        String displayName = root.getString("display_name", "Fishing");
        int maxLevel = root.getInt("max_level", 99);
        boolean requireRod = root.getBoolean("require_fishing_rod", true);
        boolean openWaterRequired = root.getBoolean("open_water_required", false);
        boolean debug = root.getBoolean("debug", false);

        ConfigurationSection messages = root.getConfigurationSection("messages");
        boolean msgActionbar = messages != null && messages.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = messages == null || messages.getBoolean("levelup_chat", true);

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        boolean ignoreCreative = true;
        boolean ignoreSpectator = true;
        // Defaults when anti_exploit or its subsections are absent: 1200 ms minimum interval, rate
        // limiting off with a 250 XP per second cap.
        long minInterval = 1200L;
        boolean rlEnabled = false;
        long maxPerSec = 250L;
        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }
            // Read raw; the constructor clamps a negative value.
            minInterval = ae.getLong("min_catch_interval_ms", 1200L);

            ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                rlEnabled = rl.getBoolean("enabled", false);
                maxPerSec = rl.getLong("max_xp_per_second", 250L);
            }
        }

        // Category defaults used when xp.defaults is absent; each key inside it also falls back to
        // the same number on its own.
        long dFish = 12L;
        long dTreasure = 35L;
        long dJunk = 6L;
        long dEntity = 10L;

        Map<Material, Long> mat = new EnumMap<>(Material.class);
        Map<EntityType, Long> ent = new EnumMap<>(EntityType.class);

        ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            ConfigurationSection def = xp.getConfigurationSection("defaults");
            if (def != null) {
                dFish = def.getLong("fish", 12L);
                dTreasure = def.getLong("treasure", 35L);
                dJunk = def.getLong("junk", 6L);
                dEntity = def.getLong("entity", 10L);
            }

            ConfigurationSection overrides = xp.getConfigurationSection("overrides");
            if (overrides != null) {
                ConfigurationSection materials = overrides.getConfigurationSection("materials");
                if (materials != null) {
                    for (String k : materials.getKeys(false)) {
                        try {
                            Material m = Material.valueOf(k.trim().toUpperCase(Locale.ROOT));
                            // Keys are trimmed and upper-cased, so " cod" matches COD; a negative
                            // value such as -4 is stored as 0, and an unknown name is dropped by
                            // the caught IllegalArgumentException.
                            mat.put(m, Math.max(0L, materials.getLong(k, 0L)));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                ConfigurationSection entities = overrides.getConfigurationSection("entities");
                if (entities != null) {
                    for (String k : entities.getKeys(false)) {
                        try {
                            EntityType t = EntityType.valueOf(k.trim().toUpperCase(Locale.ROOT));
                            // Same handling as materials, against EntityType constants.
                            ent.put(t, Math.max(0L, entities.getLong(k, 0L)));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        }

        // Constructor argument order must match the parameter list exactly, since many neighbours
        // share the types boolean and long.
        return new FishingConfig(enabled, skillId, displayName, maxLevel, requireRod, openWaterRequired,
                debug, msgActionbar, msgLevelupChat, ignoreCreative, ignoreSpectator,
                minInterval, rlEnabled, maxPerSec,
                dFish, dTreasure, dJunk, dEntity,
                mat, ent);
    }

    public boolean isEnabled() { return enabled; }
    public String getSkillId() { return skillId; }
    public String getDisplayName() { return displayName; }
    public int getMaxLevel() { return maxLevel; }
    public boolean isRequireRod() { return requireRod; }
    public boolean isOpenWaterRequired() { return openWaterRequired; }
    public boolean isDebug() { return debug; }
    public boolean isMsgActionbar() { return msgActionbar; }
    public boolean isMsgLevelupChat() { return msgLevelupChat; }

    public boolean isIgnoreCreative() { return ignoreCreative; }
    public boolean isIgnoreSpectator() { return ignoreSpectator; }
    public long getMinCatchIntervalMs() { return minCatchIntervalMs; }
    public boolean isRateLimitEnabled() { return rateLimitEnabled; }
    public long getMaxXpPerSecond() { return maxXpPerSecond; }

    public long getDefaultFish() { return defFish; }
    public long getDefaultTreasure() { return defTreasure; }
    public long getDefaultJunk() { return defJunk; }
    public long getDefaultEntity() { return defEntity; }

    public long getOverrideFor(Material m) {
        // A null material yields 0 instead of a map lookup.
        if (m == null) return 0L;
        Long v = materialOverrides.get(m);
        // Returns 0 both when no override exists and when one is configured as 0, so callers
        // cannot tell the two apart; the result is never negative.
        return v == null ? 0L : Math.max(0L, v);
    }

    public long getOverrideFor(EntityType t) {
        // A null entity type yields 0, like the material variant.
        if (t == null) return 0L;
        Long v = entityOverrides.get(t);
        // Same rule as the material lookup: absent and zero overrides both read as 0.
        return v == null ? 0L : Math.max(0L, v);
    }
}
