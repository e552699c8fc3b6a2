/*
 * Immutable Foraging settings read once from foraging.yml in the plugin data folder. load takes
 * each value from the file and falls back to a built-in default whenever the file, a section or a
 * key is missing. It parses the per-material XP tables and passes everything through the private
 * constructor, which clamps cooldowns, the rate cap and the default XP values to zero or above.
 * ForagingListener queries getBlockXp and getHarvestXp, which choose between a listed value, the
 * default and zero according to strict_list_only.
 */
package com.cyvivik.skills.foraging;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ForagingConfig {
    // general
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;

    // messages
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    // anti-exploit
    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;
    private final long breakCooldownMs;
    private final long harvestCooldownMs;
    private final boolean rateLimitEnabled;
    private final long maxXpPerSecond;

    // xp
    private final boolean strictListOnly;
    private final long defaultBlockXp;
    private final long defaultHarvestXp;
    private final Map<Material, Long> xpBlocks;   // break XP
    private final Map<Material, Long> xpHarvest;  // right-click XP

    // debug
    private final boolean debug;

    /**
     * The two maps are kept as passed; the getters near the end only wrap them read-only.
     */
    private ForagingConfig(boolean enabled, String skillId, String displayName, int maxLevel,
                           boolean msgActionbar, boolean msgLevelupChat,
                           boolean ignoreCreative, boolean ignoreSpectator,
                           long breakCooldownMs, long harvestCooldownMs,
                           boolean rateLimitEnabled, long maxXpPerSecond,
                           boolean strictListOnly, long defaultBlockXp, long defaultHarvestXp,
                           Map<Material, Long> xpBlocks, Map<Material, Long> xpHarvest,
                           boolean debug) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        this.maxLevel = maxLevel;
        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;
        this.ignoreCreative = ignoreCreative;
        this.ignoreSpectator = ignoreSpectator;
        // A negative cooldown becomes 0, which the listener treats as no cooldown; for example,
        // -100 is stored as 0.
        this.breakCooldownMs = Math.max(0, breakCooldownMs);
        this.harvestCooldownMs = Math.max(0, harvestCooldownMs);
        this.rateLimitEnabled = rateLimitEnabled;
        this.maxXpPerSecond = Math.max(0, maxXpPerSecond);
        this.strictListOnly = strictListOnly;
        this.defaultBlockXp = Math.max(0, defaultBlockXp);
        this.defaultHarvestXp = Math.max(0, defaultHarvestXp);
        this.xpBlocks = xpBlocks;
        this.xpHarvest = xpHarvest;
        this.debug = debug;
    }

    public static ForagingConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "foraging.yml");
        // A missing or unreadable file yields an empty configuration, so every value below takes
        // its default.
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("foraging");
        // Creating an empty section lets every read below fall through to its default without
        // separate null checks.
        if (root == null) {
            root = cfg.createSection("foraging");
        }

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "foraging");
        String displayName = root.getString("display_name", "Foraging");
        int maxLevel = root.getInt("max_level", 99);

        ConfigurationSection messages = root.getConfigurationSection("messages");
        // With no messages section the gain notice is off and the level-up chat is on; with a
        // section present, each missing key uses those same defaults.
        boolean msgActionbar = messages != null && messages.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = messages == null || messages.getBoolean("levelup_chat", true);

        // These defaults apply when anti_exploit or one of its subsections is absent, and a
        // subsection present but missing a key falls back to the same numbers.
        boolean ignoreCreative = true;
        boolean ignoreSpectator = true;
        long breakCd = 200L;
        long harvestCd = 400L;
        boolean rl = false;
        long maxPerSec = 300L;

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }
            ConfigurationSection cds = ae.getConfigurationSection("cooldowns");
            if (cds != null) {
                breakCd = cds.getLong("break_cooldown_ms", 200L);
                harvestCd = cds.getLong("harvest_cooldown_ms", 400L);
            }
            ConfigurationSection rlSec = ae.getConfigurationSection("rate_limit");
            if (rlSec != null) {
                rl = rlSec.getBoolean("enabled", false);
                maxPerSec = rlSec.getLong("max_xp_per_second", 300L);
            }
        }

        // With the default of true, materials not listed in a table earn nothing.
        boolean strict = root.getBoolean("strict_list_only", true);

        // The defaults start at 0, so even with strict mode off, unlisted materials earn nothing
        // unless a defaults section is given.
        long defBlock = 0L;
        long defHarvest = 0L;
        Map<Material, Long> blocks = new EnumMap<>(Material.class);
        Map<Material, Long> harvest = new EnumMap<>(Material.class);

        ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            ConfigurationSection defs = xp.getConfigurationSection("defaults");
            if (defs != null) {
                defBlock = Math.max(0L, defs.getLong("block", 0L));
                defHarvest = Math.max(0L, defs.getLong("harvest", 0L));
            }
            ConfigurationSection bl = xp.getConfigurationSection("blocks");
            if (bl != null) {
                // The debug key is read directly because the debug local is assigned only further
                // down; it decides whether unknown names are logged.
                parseMaterialMap(plugin, bl, blocks, false, root.getBoolean("debug", false));
            }
            ConfigurationSection hv = xp.getConfigurationSection("harvest");
            if (hv != null) {
                parseMaterialMap(plugin, hv, harvest, false, root.getBoolean("debug", false));
            }
        }

        boolean debug = root.getBoolean("debug", false);

        return new ForagingConfig(enabled, skillId, displayName, maxLevel,
                msgActionbar, msgLevelupChat,
                ignoreCreative, ignoreSpectator,
                breakCd, harvestCd,
                rl, maxPerSec,
                strict, defBlock, defHarvest,
                blocks, harvest,
                debug);
    }

    private static void parseMaterialMap(JavaPlugin plugin, ConfigurationSection sec,
                                         Map<Material, Long> out, boolean allowZero, boolean debug) {
        // Only direct child keys are read. Each name is trimmed and upper-cased with Locale.ROOT,
        // so "sweet_berry_bush " matches SWEET_BERRY_BUSH regardless of the server locale; the
        // value is still read under the untrimmed key.
        for (String k : sec.getKeys(false)) {
            String key = (k == null) ? null : k.trim();
            if (key == null || key.isEmpty()) continue;
            try {
                Material m = Material.valueOf(key.toUpperCase(Locale.ROOT));
                // A negative value is stored as 0, and so is a non-numeric one through getLong's
                // default. A listed zero still enters the map, which makes that material earn
                // nothing even when strict mode is off.
                long v = Math.max(allowZero ? 0L : 0L, sec.getLong(k, 0L));
                out.put(m, v);
            } catch (IllegalArgumentException ex) {
                if (debug) {
                    plugin.getLogger().warning("[Foraging] Unknown material in config: " + key);
                }
            }
        }
    }

    // --- getters ---
    public boolean isEnabled() { return enabled; }
    public String getSkillId() { return skillId; }
    public String getDisplayName() { return displayName; }
    public int getMaxLevel() { return maxLevel; }

    public boolean isMsgActionbar() { return msgActionbar; }
    public boolean isMsgLevelupChat() { return msgLevelupChat; }

    public boolean isIgnoreCreative() { return ignoreCreative; }
    public boolean isIgnoreSpectator() { return ignoreSpectator; }
    public long getBreakCooldownMs() { return breakCooldownMs; }
    public long getHarvestCooldownMs() { return harvestCooldownMs; }
    public boolean isRateLimitEnabled() { return rateLimitEnabled; }
    public long getMaxXpPerSecond() { return maxXpPerSecond; }

    public boolean isStrictListOnly() { return strictListOnly; }
    public long getDefaultBlockXp() { return defaultBlockXp; }
    public long getDefaultHarvestXp() { return defaultHarvestXp; }

    /**
     * A listed value wins even when it is 0. Example with strict off and defaultBlockXp 2: OAK_LOG
     * listed at 5 gives 5, an unlisted log gives 2, and a listed 0 gives 0. With strict on, the
     * unlisted log gives 0.
     */
    public long getBlockXp(Material m) {
        Long v = xpBlocks.get(m);
        return v != null ? Math.max(0L, v) : (strictListOnly ? 0L : defaultBlockXp);
    }

    /**
     * Same rule as getBlockXp, applied to the right-click table.
     */
    public long getHarvestXp(Material m) {
        Long v = xpHarvest.get(m);
        return v != null ? Math.max(0L, v) : (strictListOnly ? 0L : defaultHarvestXp);
    }

    /**
     * The returned maps are read-only views over the loaded tables, not copies.
     */
    public Map<Material, Long> getBlocksMap() { return Collections.unmodifiableMap(xpBlocks); }
    public Map<Material, Long> getHarvestMap() { return Collections.unmodifiableMap(xpHarvest); }

    public boolean isDebug() { return debug; }
}
