/*
 * Reads the smithing skill settings from smithing.yml in the plugin data folder and holds them in
 * final fields that callers query through getters. The static load method is the only way to build
 * an instance: it walks the YAML sections, falls back to a default for each missing section or
 * key, and hands everything to the private constructor, which clamps the intervals and the
 * per-second cap to zero or more. Material-keyed XP tables are filled by one shared parser through
 * a small callback, and string-id tables by a second parser that lowercases ids. The lookup
 * methods then turn a crafted, smithed or smelted item into an XP amount and a furnace block type
 * into a multiplier. Nothing is written back to the file.
 */
package com.cyvivik.skills.smithing;

import java.io.File;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Smithing anti-exploit + XP config.
 */
public final class SmithingConfig {
    /**
     * Kinds of XP-granting action; getMinInterval maps each one to its own minimum interval.
     */
    public enum Source { CRAFT, SMITHING_TABLE, SMELT }

    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;
    private final boolean debug;

    // messages
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    // anti-exploit
    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;
    /**
     * Milliseconds between rewards per source, never negative once the constructor has run.
     */
    private final long minIntervalCraftMs;
    private final long minIntervalSmithingMs;
    private final long minIntervalSmeltMs;
    private final boolean rateLimitEnabled;
    /**
     * Per-second XP cap, clamped to zero or more; only meaningful when rateLimitEnabled is set.
     */
    private final long maxXpPerSecond;

    // matmaps
    private final boolean strictListOnly;
    /**
     * Material to XP tables filled by parseMatMap, so every stored value is zero or more. The
     * constructor keeps the maps it is given without copying them.
     */
    private final Map<Material, Long> craftWeapons;
    private final Map<Material, Long> craftTools;
    private final Map<Material, Long> craftArmor;
    private final Map<Material, Long> smithingTable;
    private final Map<Material, Long> smeltingItems;

    /**
     * Unlike the XP values these are not clamped; the defaults from load are 1.0, 1.0 and 0.0.
     */
    private final double multFurnace;
    private final double multBlast;
    private final double multSmoker;

    // oraxen
    private final boolean oraxenEnabled;
    /**
     * Keys are stored lowercased by parseIdMap, which is why every lookup passes its id through
     * norm first.
     */
    private final Map<String, Long> oraxenWeapons;
    private final Map<String, Long> oraxenTools;
    private final Map<String, Long> oraxenArmor;
    private final Map<String, Long> oraxenSmithingTable;
    private final Map<String, Long> oraxenSmelting;

    private SmithingConfig(boolean enabled, String skillId, String displayName, int maxLevel, boolean debug,
                           boolean msgActionbar, boolean msgLevelupChat,
                           boolean ignoreCreative, boolean ignoreSpectator,
                           long minIntervalCraftMs, long minIntervalSmithingMs, long minIntervalSmeltMs,
                           boolean rateLimitEnabled, long maxXpPerSecond,
                           boolean strictListOnly,
                           double multFurnace, double multBlast, double multSmoker,
                           Map<Material, Long> craftWeapons, Map<Material, Long> craftTools, Map<Material, Long> craftArmor,
                           Map<Material, Long> smithingTable,
                           Map<Material, Long> smeltingItems,
                           Map<String, Long> oraxenWeapons, Map<String, Long> oraxenTools, Map<String, Long> oraxenArmor,
                           Map<String, Long> oraxenSmithingTable, Map<String, Long> oraxenSmelting, boolean oraxenEnabled) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        this.maxLevel = maxLevel;
        this.debug = debug;

        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;

        this.ignoreCreative = ignoreCreative;
        this.ignoreSpectator = ignoreSpectator;
        // Negative config values become 0; for example a craft interval of -50 becomes 0.
        this.minIntervalCraftMs = Math.max(0L, minIntervalCraftMs);
        this.minIntervalSmithingMs = Math.max(0L, minIntervalSmithingMs);
        this.minIntervalSmeltMs = Math.max(0L, minIntervalSmeltMs);
        this.rateLimitEnabled = rateLimitEnabled;
        this.maxXpPerSecond = Math.max(0L, maxXpPerSecond);

        this.strictListOnly = strictListOnly;

        this.multFurnace = multFurnace;
        this.multBlast = multBlast;
        this.multSmoker = multSmoker;

        this.craftWeapons = craftWeapons;
        this.craftTools = craftTools;
        this.craftArmor = craftArmor;

        this.smithingTable = smithingTable;
        this.smeltingItems = smeltingItems;

        this.oraxenWeapons = oraxenWeapons;
        this.oraxenTools = oraxenTools;
        this.oraxenArmor = oraxenArmor;
        this.oraxenSmithingTable = oraxenSmithingTable;
        this.oraxenSmelting = oraxenSmelting;
        this.oraxenEnabled = oraxenEnabled;
    }

    public static SmithingConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "smithing.yml");
        // A missing file yields an empty configuration, so every value below comes from its
        // default.
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = cfg.getConfigurationSection("smithing");
        // The created section lives only in memory, so defaults are used without changing the
        // file.
        if (root == null) root = cfg.createSection("smithing");

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "smithing");
        String displayName = root.getString("display_name", "Smithing");
        int maxLevel = root.getInt("max_level", 99);
        boolean debug = root.getBoolean("debug", false);

        // messages
        ConfigurationSection msg = root.getConfigurationSection("messages");
        // Without a messages section the action bar stays off and level-up chat stays on, the same
        // as the per-key defaults.
        boolean msgActionbar = msg != null && msg.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = msg == null || msg.getBoolean("levelup_chat", true);

        // anti-exploit
        boolean ignoreCreative = true, ignoreSpectator = true;
        // Defaults used when anti_exploit or one of its subsections is absent: both game modes
        // ignored, no minimum intervals, rate limit off with a cap of 300.
        long minCraft = 0, minSmith = 0, minSmelt = 0;
        boolean rl = false; long maxPerSec = 300;

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }
            ConfigurationSection mi = ae.getConfigurationSection("min_interval_ms");
            if (mi != null) {
                // Negative values read here are clamped to 0 later by the constructor.
                minCraft = mi.getLong("craft", 0);
                minSmith = mi.getLong("smithing_table", 0);
                minSmelt = mi.getLong("smelt", 0);
            }
            ConfigurationSection rlSec = ae.getConfigurationSection("rate_limit");
            if (rlSec != null) {
                rl = rlSec.getBoolean("enabled", false);
                maxPerSec = rlSec.getLong("max_xp_per_second", 300);
            }
        }

        // xp section
        boolean strict = false;
        // A missing source_multipliers section leaves furnace and blast at 1.0 and smoker at 0.0.
        double mFurn = 1.0, mBlast = 1.0, mSmok = 0.0;
        Map<Material, Long> wMap = new EnumMap<>(Material.class);
        Map<Material, Long> tMap = new EnumMap<>(Material.class);
        Map<Material, Long> aMap = new EnumMap<>(Material.class);
        Map<Material, Long> stMap = new EnumMap<>(Material.class);
        Map<Material, Long> smMap = new EnumMap<>(Material.class);

        ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            strict = xp.getBoolean("strict_list_only", false);

            ConfigurationSection craft = xp.getConfigurationSection("craft");
            if (craft != null) {
                // Each subsection's own debug flag is combined with the top-level one, so
                // unknown-material warnings appear when either is true.
                parseMatMap(plugin, craft.getConfigurationSection("weapons"), craft.getBoolean("debug", false), debug, (m,v)->wMap.put(m,v));
                parseMatMap(plugin, craft.getConfigurationSection("tools"), craft.getBoolean("debug", false), debug, (m,v)->tMap.put(m,v));
                parseMatMap(plugin, craft.getConfigurationSection("armor"), craft.getBoolean("debug", false), debug, (m,v)->aMap.put(m,v));
            }
            ConfigurationSection smith = xp.getConfigurationSection("smithing_table");
            if (smith != null) {
                parseMatMap(plugin, smith.getConfigurationSection("items"), smith.getBoolean("debug", false), debug, (m,v)->stMap.put(m,v));
            }
            ConfigurationSection smelt = xp.getConfigurationSection("smelting");
            if (smelt != null) {
                parseMatMap(plugin, smelt.getConfigurationSection("items"), smelt.getBoolean("debug", false), debug, (m,v)->smMap.put(m,v));
                ConfigurationSection sm = smelt.getConfigurationSection("source_multipliers");
                if (sm != null) {
                    // Read through getDoubleSafe so a read error falls back to the default instead
                    // of aborting the load.
                    mFurn = getDoubleSafe(sm, "furnace", 1.0);
                    mBlast = getDoubleSafe(sm, "blast", 1.0);
                    mSmok = getDoubleSafe(sm, "smoker", 0.0);
                }
            }
        }

        // oraxen
        boolean oraxenEnabled = false;
        Map<String, Long> orWeapons = new LinkedHashMap<>();
        Map<String, Long> orTools = new LinkedHashMap<>();
        Map<String, Long> orArmor = new LinkedHashMap<>();
        Map<String, Long> orSmith = new LinkedHashMap<>();
        Map<String, Long> orSmelt = new LinkedHashMap<>();

        ConfigurationSection orx = root.getConfigurationSection("oraxen");
        if (orx != null) {
            // The tables below are parsed whether or not this flag is true.
            oraxenEnabled = orx.getBoolean("enabled", false);
            ConfigurationSection orItems = orx.getConfigurationSection("items");
            if (orItems != null) {
                parseIdMap(orItems.getConfigurationSection("weapons"), orWeapons);
                parseIdMap(orItems.getConfigurationSection("tools"), orTools);
                parseIdMap(orItems.getConfigurationSection("armor"), orArmor);
                parseIdMap(orItems.getConfigurationSection("smithing_table"), orSmith);
                parseIdMap(orItems.getConfigurationSection("smelting"), orSmelt);
            }
        }

        // The argument order must match the constructor exactly, since many neighbouring
        // parameters share a type and a swap would still compile.
        return new SmithingConfig(enabled, skillId, displayName, maxLevel, debug,
                msgActionbar, msgLevelupChat,
                ignoreCreative, ignoreSpectator, minCraft, minSmith, minSmelt,
                rl, maxPerSec,
                strict,
                mFurn, mBlast, mSmok,
                wMap, tMap, aMap, stMap, smMap,
                orWeapons, orTools, orArmor, orSmith, orSmelt, oraxenEnabled);
    }

    /**
     * Callback that lets parseMatMap fill whichever map the caller chose.
     */
    private interface Put { void put(Material m, long v); }

    /**
     * Skips a null section, resolves each key to a Material and passes it to put. Unknown names
     * are logged only when either debug flag is set.
     */
    private static void parseMatMap(JavaPlugin plugin, ConfigurationSection sec, boolean localDebug, boolean debug, Put put) {
        if (sec == null) return;
        for (String k : sec.getKeys(false)) {
            // Keys are trimmed, and blank ones are skipped before name resolution.
            String key = (k == null ? null : k.trim());
            if (key == null || key.isEmpty()) continue;
            try {
                // Locale.ROOT keeps uppercasing independent of the server locale; "iron_sword"
                // resolves to IRON_SWORD, while a name that is not a constant makes valueOf throw
                // IllegalArgumentException, which the catch below handles.
                Material m = Material.valueOf(key.toUpperCase(Locale.ROOT));
                // The value is looked up with the original untrimmed key k, since that is the key
                // stored in the section; negatives become 0.
                long v = Math.max(0L, sec.getLong(k, 0L));
                // Keys that differ only in case or spacing resolve to the same Material, and the
                // last one read overwrites the earlier value.
                put.put(m, v);
            } catch (IllegalArgumentException ex) {
                if (debug || localDebug) plugin.getLogger().warning("[Smithing] Unknown material: " + key);
            }
        }
    }

    /**
     * Accepts each id either as a plain number or as a subsection with an xp key. For example
     * "Ruby_Sword: 40" and "ruby_sword: {xp: 40}" both store ruby_sword as 40.
     */
    private static void parseIdMap(ConfigurationSection sec, Map<String, Long> out) {
        if (sec == null) return;
        for (String id : sec.getKeys(false)) {
            ConfigurationSection v = sec.getConfigurationSection(id);
            // Starts at 0 so an entry without a readable number is still recorded with no XP.
            long xp = 0L;
            if (v != null) xp = v.getLong("xp", 0L);
            else {
                try { xp = sec.getLong(id, 0L); } catch (Throwable ignored) { xp = 0L; }
            }
            // Ids are lowercased but not trimmed; a negative xp is stored as 0.
            out.put(id.toLowerCase(Locale.ROOT), Math.max(0L, xp));
        }
    }

    /**
     * Returns def if reading the value throws anything.
     */
    private static double getDoubleSafe(ConfigurationSection s, String key, double def) {
        try { return s.getDouble(key, def); } catch (Throwable t) { return def; }
    }

    public boolean isEnabled() { return enabled; }
    public String getSkillId() { return skillId; }
    public String getDisplayName() { return displayName; }
    public int getMaxLevel() { return maxLevel; }
    public boolean isDebug() { return debug; }

    public boolean isMsgActionbar() { return msgActionbar; }
    public boolean isMsgLevelupChat() { return msgLevelupChat; }

    public boolean isIgnoreCreative() { return ignoreCreative; }
    public boolean isIgnoreSpectator() { return ignoreSpectator; }
    /**
     * The switch is exhaustive over Source, so no default branch is needed; a null source throws
     * NullPointerException.
     */
    public long getMinInterval(Source s) {
        return switch (s) {
            case CRAFT -> minIntervalCraftMs;
            case SMITHING_TABLE -> minIntervalSmithingMs;
            case SMELT -> minIntervalSmeltMs;
        };
    }
    public boolean isRateLimitEnabled() { return rateLimitEnabled; }
    public long getMaxXpPerSecond() { return maxXpPerSecond; }

    public boolean isStrictListOnly() { return strictListOnly; }

    /**
     * Returns the highest value among the three craft tables. An item listed under tools at 20 and
     * armor at 35 yields 35.
     */
    public long getCraftXp(Material m) {
        // -1 marks absence, since stored values are never negative; a listed 0 therefore still
        // counts as listed.
        long a = craftWeapons.getOrDefault(m, -1L);
        long b = craftTools.getOrDefault(m, -1L);
        long c = craftArmor.getOrDefault(m, -1L);
        long max = Math.max(a, Math.max(b, c));
        // An item in none of the tables leaves max at -1 and falls through to 0.
        if (max >= 0) return max;
        // strict=true -> 0, strict=false -> 0 as well (unknown items are not rewarded)
        return strictListOnly ? 0L : 0L;
    }

    public long getSmithingTableXp(Material m) {
        Long v = smithingTable.get(m);
        // Unlisted materials give 0, so callers cannot tell an unlisted item from one listed at 0.
        return v != null ? Math.max(0L, v) : (strictListOnly ? 0L : 0L);
    }

    public long getSmeltingXp(Material m) {
        Long v = smeltingItems.get(m);
        return v != null ? Math.max(0L, v) : (strictListOnly ? 0L : 0L);
    }

    /**
     * Any block type other than BLAST_FURNACE or SMOKER, null included, gets the furnace
     * multiplier.
     */
    public double getSmeltMultiplier(Material blockType) {
        if (blockType == Material.BLAST_FURNACE) return multBlast;
        if (blockType == Material.SMOKER) return multSmoker;
        return multFurnace;
    }

    public boolean isOraxenEnabled() { return oraxenEnabled; }

    /**
     * Checks weapons, then tools, then armor, and returns the first hit rather than the largest.
     * Unlike the Material lookups it returns null for an unlisted id.
     */
    public Long getOraxenCraftXp(String oraxenId) {
        oraxenId = norm(oraxenId);
        Long v = oraxenWeapons.get(oraxenId); if (v != null) return v;
        v = oraxenTools.get(oraxenId); if (v != null) return v;
        v = oraxenArmor.get(oraxenId); return v;
    }

    public Long getOraxenSmithingTableXp(String oraxenId) {
        return oraxenSmithingTable.get(norm(oraxenId));
    }

    public Long getOraxenSmeltingXp(String oraxenId) {
        return oraxenSmelting.get(norm(oraxenId));
    }

    /**
     * Lowercases with Locale.ROOT to match how parseIdMap stored the keys; a null id stays null
     * and so finds no entry.
     */
    private static String norm(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }
}
