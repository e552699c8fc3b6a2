/*
 * Reads cooking.yml from the plugin data folder and holds the result as fixed settings for the
 * Cooking skill. load starts every value at a default and then overrides it from the matching
 * subsection under cooking, so a missing file, section or key never fails the load. Callers look
 * up per-source intervals and multipliers through Source, and base item XP through getXpFor.
 * Callers apply the multiplier themselves.
 */
package com.cyvivik.skills.cooking;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cooking configuration loader (cooking.yml).
 *
 *  - Config is a Map (Material -> XP) + a few global knobs.
 *  - Anti-exploit hardening includes gamemode ignores, min interval throttles, and optional global rate limit.
 */
public final class CookingConfig {
    /**
     * Each source selects its own multiplier, but for intervals SMOKER and BLAST share the cook
     * interval.
     */
    public enum Source { CRAFT, COOK, SMOKER, BLAST, CAMPFIRE }

    // Core
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;
    private final boolean debug;

    // Messaging
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    // Anti-exploit
    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;
    /**
     * Values are in milliseconds. The campfire listener clamps the interval to at least 0, and 0
     * turns its interval check off.
     */
    private final long minIntervalCraft;
    private final long minIntervalCook;
    private final long minIntervalCampfire;
    private final boolean rateLimitEnabled;
    /**
     * Clamped to at least 0 in the constructor. With rate limiting on, a cap of 0 refuses every
     * positive award.
     */
    private final long maxXpPerSecond;

    // XP multipliers
    private final double multCraft;
    private final double multCook;
    private final double multSmoker;
    private final double multBlast;
    private final double multCampfire;

    // Unlisted edibles
    private final boolean allowUnlisted;
    /**
     * Clamped to at least 0, and used only when allowUnlisted is true.
     */
    private final long unlistedXp;

    // Per-item XP
    private final Map<Material, Long> itemXp;

    private CookingConfig(
            boolean enabled,
            String skillId,
            String displayName,
            int maxLevel,
            boolean debug,
            boolean msgActionbar,
            boolean msgLevelupChat,
            boolean ignoreCreative,
            boolean ignoreSpectator,
            long minIntervalCraft,
            long minIntervalCook,
            long minIntervalCampfire,
            boolean rateLimitEnabled,
            long maxXpPerSecond,
            double multCraft,
            double multCook,
            double multSmoker,
            double multBlast,
            double multCampfire,
            boolean allowUnlisted,
            long unlistedXp,
            Map<Material, Long> itemXp
    ) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        this.maxLevel = maxLevel;
        this.debug = debug;

        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;

        this.ignoreCreative = ignoreCreative;
        this.ignoreSpectator = ignoreSpectator;

        this.minIntervalCraft = minIntervalCraft;
        this.minIntervalCook = minIntervalCook;
        this.minIntervalCampfire = minIntervalCampfire;

        this.rateLimitEnabled = rateLimitEnabled;
        this.maxXpPerSecond = Math.max(0L, maxXpPerSecond);

        this.multCraft = multCraft;
        this.multCook = multCook;
        this.multSmoker = multSmoker;
        this.multBlast = multBlast;
        this.multCampfire = multCampfire;

        this.allowUnlisted = allowUnlisted;
        this.unlistedXp = Math.max(0L, unlistedXp);

        // The map is kept as given, not copied; load passes a fresh EnumMap that it does not touch
        // afterwards.
        this.itemXp = itemXp;
    }

    public static CookingConfig load(JavaPlugin plugin) {
        // loadConfiguration gives an empty configuration when the file is absent, so every default
        // below applies.
        File file = new File(plugin.getDataFolder(), "cooking.yml");
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = cfg.getConfigurationSection("cooking");
        if (root == null) {
            // An empty section lets each later read fall through to its default instead of needing
            // a null check on root.
            root = cfg.createSection("cooking");
        }

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "cooking");
        String displayName = root.getString("display_name", "Cooking");
        int maxLevel = root.getInt("max_level", 99);
        boolean debug = root.getBoolean("debug", false);

        ConfigurationSection messages = root.getConfigurationSection("messages");
        // Without a messages section, the gain message is off and the level-up message is on. With
        // one, each key defaults the same way.
        boolean msgActionbar = messages != null && messages.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = messages == null || messages.getBoolean("levelup_chat", true);

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");

        // These defaults hold when anti_exploit or one of its subsections is missing: both
        // gamemodes are ignored, there are no intervals, and the rate limit is off with a cap of
        // 300 XP per second.
        boolean ignoreCreative = true;
        boolean ignoreSpectator = true;

        long minCraft = 0L;
        long minCook = 0L;
        long minCampfire = 0L;

        boolean rlEnabled = false;
        long maxPerSec = 300L;

        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }

            ConfigurationSection mi = ae.getConfigurationSection("min_interval_ms");
            if (mi != null) {
                minCraft = mi.getLong("craft", 0L);
                minCook = mi.getLong("cook", 0L);
                minCampfire = mi.getLong("campfire", 0L);
            }

            ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                rlEnabled = rl.getBoolean("enabled", false);
                maxPerSec = rl.getLong("max_xp_per_second", 300L);
            }
        }

        // Multipliers default to 1.0 and are passed to callers without any range check.
        double mCraft = 1.0;
        double mCook = 1.0;
        double mSmoker = 1.0;
        double mBlast = 1.0;
        double mCamp = 1.0;

        boolean allowUnlisted = false;
        long unlisted = 0L;

        // Keyed by Material, so getXpFor looks items up directly by the material it is given.
        Map<Material, Long> items = new EnumMap<>(Material.class);

        ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            ConfigurationSection sm = xp.getConfigurationSection("source_multipliers");
            if (sm != null) {
                mCraft = sm.getDouble("craft", 1.0);
                mCook = sm.getDouble("cook", 1.0);
                mSmoker = sm.getDouble("smoker", 1.0);
                mBlast = sm.getDouble("blast", 1.0);
                mCamp = sm.getDouble("campfire", 1.0);
            }

            allowUnlisted = xp.getBoolean("allow_unlisted_edibles", false);
            unlisted = xp.getLong("unlisted_edible_xp", 0L);

            ConfigurationSection it = xp.getConfigurationSection("items");
            if (it != null) {
                for (String k : it.getKeys(false)) {
                    try {
                        // Keys are trimmed and uppercased, so " cooked_beef " matches COOKED_BEEF.
                        // A name that is not a Material throws IllegalArgumentException and is
                        // skipped. Two keys that normalise to the same Material keep only one
                        // value.
                        Material mat = Material.valueOf(k.trim().toUpperCase(Locale.ROOT));
                        // A value that is not a number reads as 0.
                        long v = it.getLong(k, 0L);
                        items.put(mat, v);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        return new CookingConfig(
                enabled,
                skillId,
                displayName,
                maxLevel,
                debug,
                msgActionbar,
                msgLevelupChat,
                ignoreCreative,
                ignoreSpectator,
                minCraft,
                minCook,
                minCampfire,
                rlEnabled,
                maxPerSec,
                mCraft,
                mCook,
                mSmoker,
                mBlast,
                mCamp,
                allowUnlisted,
                unlisted,
                items
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSkillId() {
        return skillId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isMsgActionbar() {
        return msgActionbar;
    }

    public boolean isMsgLevelupChat() {
        return msgLevelupChat;
    }

    public boolean isIgnoreCreative() {
        return ignoreCreative;
    }

    public boolean isIgnoreSpectator() {
        return ignoreSpectator;
    }

    public long getMinInterval(Source s) {
        return switch (s) {
            case CRAFT -> minIntervalCraft;
            case COOK -> minIntervalCook;
            // Only CAMPFIRE has its own interval; SMOKER and BLAST reuse the cook interval.
            case SMOKER, BLAST, CAMPFIRE -> (s == Source.CAMPFIRE) ? minIntervalCampfire : minIntervalCook;
        };
    }

    public boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }

    public long getMaxXpPerSecond() {
        return maxXpPerSecond;
    }

    public double getMultiplier(Source s) {
        return switch (s) {
            case CRAFT -> multCraft;
            case COOK -> multCook;
            case SMOKER -> multSmoker;
            case BLAST -> multBlast;
            case CAMPFIRE -> multCampfire;
        };
    }

    /** Returns the configured base XP for an item (without multiplier). Returns 0 if not configured. */
    public long getXpFor(Material m) {
        // A listed entry wins even when its value is 0 or negative, and a negative value comes
        // back as 0. Example: with allowUnlisted on and unlistedXp 5, an unlisted edible gets 5,
        // but an edible listed with 0 gets 0. An unlisted non-edible or null material always gets
        // 0.
        Long v = itemXp.get(m);
        if (v != null) return Math.max(0L, v);
        // Optional: allow a fallback XP for unlisted edible items (default off)
        return (allowUnlisted && m != null && m.isEdible()) ? Math.max(0L, unlistedXp) : 0L;
    }
}
