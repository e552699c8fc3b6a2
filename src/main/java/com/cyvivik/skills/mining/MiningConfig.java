/*
 * Reads mining.yml from the plugin data folder into an immutable snapshot of skill, XP,
 * multiplier, custom-block and anti-exploit settings, and can also rewrite that file's material
 * override list from the server's mineable block tags. load parses the mining root section and
 * fills every missing or unparsable key with a hard-coded default. It then passes the collected
 * values to the private constructor, which clamps and normalizes a few of them.
 * autoGenerateOverridesIfEnabled works directly on the file and saves it; because load reads the
 * file fresh on each call, overrides written by the generator only reach a MiningConfig built by a
 * later load. The nested config types hold grouped values that the accessors return as they are.
 */
package com.cyvivik.skills.mining;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MiningConfig {

    // ===== Tool type =====
    enum ToolType { PICKAXE, SHOVEL, ANY }

    // ===== Placed-blocks scope =====
    public enum PlacedScope { MINEABLE_TAGS, OVERRIDES_ONLY }

    // ==== Nested config blocks (package-visible) ====
    static final class MultipliersCfg {
        /**
         * Values are stored exactly as read; when the multipliers section is absent, load builds
         * this with silk touch disabled at multiplier 1.0 and fortune disabled with per-level and
         * cap both 0.
         */
        final boolean silkTouchEnabled;
        final double silkTouchMultiplier;
        final boolean fortuneEnabled;
        final double fortunePerLevel;
        final double fortuneMax; // cap

        MultipliersCfg(boolean silkOn, double silkMul, boolean fortuneOn, double fortuneLevel, double fortuneMax) {
            this.silkTouchEnabled = silkOn;
            this.silkTouchMultiplier = silkMul;
            this.fortuneEnabled = fortuneOn;
            this.fortunePerLevel = fortuneLevel;
            this.fortuneMax = fortuneMax;
        }
    }

    /**
     * Per-block settings for custom block ids: negative XP is clamped to 0 and a null tool becomes
     * ANY, so readers never see a null tool here.
     */
    static final class OraxenBlockCfg {
        final long xp;
        final ToolType tool;
        OraxenBlockCfg(long xp, ToolType tool) { this.xp = Math.max(0, xp); this.tool = tool == null ? ToolType.ANY : tool; }
    }

    /**
     * Section-wide settings for custom blocks; the blocks map is keyed by lowercase id, which is
     * why hasOraxenBlockId lowercases its argument before the lookup.
     */
    static final class OraxenCfg {
        final boolean enabled;
        final long defaultXp;
        final ToolType defaultTool;
        final Map<String, OraxenBlockCfg> blocks; // lowercase id -> cfg
        OraxenCfg(boolean enabled, long defaultXp, ToolType defaultTool, Map<String, OraxenBlockCfg> blocks) {
            this.enabled = enabled;
            this.defaultXp = Math.max(0, defaultXp);
            this.defaultTool = defaultTool == null ? ToolType.ANY : defaultTool;
            this.blocks = blocks;
        }
    }

    // ====== Fields ======
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;
    private final boolean requireCorrectTool;
    private final boolean debug;

    // messages
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    // XP
    private final long pickaxeDefaultXp;
    private final long shovelDefaultXp;
    /**
     * EnumMap filled by load; entries here take precedence over the per-tool defaults in getXpFor,
     * and their values are already clamped to zero or more.
     */
    private final Map<Material, Long> materialOverrides;

    // multipliers & oraxen
    private final MultipliersCfg multipliers;
    private final OraxenCfg oraxen;

    // anti-exploit
    private final boolean aeIgnorePlayerPlaced;
    private final boolean aeIgnoreCreative;
    private final boolean aeIgnoreSpectator;
    private final boolean aeRateLimitEnabled;
    private final long aeMaxXpPerSecond;
    private final String aePlacedFile;
    private final int aeAutosaveSeconds;
    private final boolean aeLogSaves;
    /**
     * Never null after construction, because a null argument falls back to MINEABLE_TAGS.
     */
    private final PlacedScope aePlacedScope;

    private MiningConfig(boolean enabled, String skillId, String displayName, int maxLevel,
                         boolean requireCorrectTool, boolean debug,
                         boolean msgActionbar, boolean msgLevelupChat,
                         long pickaxeDefaultXp, long shovelDefaultXp,
                         Map<Material, Long> materialOverrides,
                         MultipliersCfg multipliers, OraxenCfg oraxen,
                         boolean aeIgnorePlayerPlaced, boolean aeIgnoreCreative, boolean aeIgnoreSpectator,
                         boolean aeRateLimitEnabled, long aeMaxXpPerSecond,
                         String aePlacedFile, int aeAutosaveSeconds, boolean aeLogSaves,
                         PlacedScope aePlacedScope) {
        this.enabled = enabled;
        this.skillId = skillId;
        // A null, empty or whitespace-only name becomes Mining; otherwise surrounding spaces are
        // removed, so getDisplayName never returns null.
        this.displayName = (displayName == null || displayName.isBlank()) ? "Mining" : displayName.trim();
        this.maxLevel = maxLevel;
        this.requireCorrectTool = requireCorrectTool;
        this.debug = debug;
        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;
        // Negative per-tool defaults are clamped, e.g. a configured -4 is stored as 0.
        this.pickaxeDefaultXp = Math.max(0, pickaxeDefaultXp);
        this.shovelDefaultXp = Math.max(0, shovelDefaultXp);
        this.materialOverrides = materialOverrides;
        this.multipliers = multipliers;
        this.oraxen = oraxen;
        this.aeIgnorePlayerPlaced = aeIgnorePlayerPlaced;
        this.aeIgnoreCreative = aeIgnoreCreative;
        this.aeIgnoreSpectator = aeIgnoreSpectator;
        this.aeRateLimitEnabled = aeRateLimitEnabled;
        this.aeMaxXpPerSecond = aeMaxXpPerSecond;
        this.aePlacedFile = aePlacedFile;
        this.aeAutosaveSeconds = aeAutosaveSeconds;
        this.aeLogSaves = aeLogSaves;
        this.aePlacedScope = aePlacedScope == null ? PlacedScope.MINEABLE_TAGS : aePlacedScope;
    }

    public static MiningConfig load(JavaPlugin plugin) {
        File f = new File(plugin.getDataFolder(), "mining.yml");
        // loadConfiguration yields an empty configuration when the file is missing or cannot be
        // read, and everything below then falls back to its defaults.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);

        // Missing root section is created empty so every key falls back to its default
        org.bukkit.configuration.ConfigurationSection root = cfg.getConfigurationSection("mining");
        if (root == null) root = cfg.createSection("mining");

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "mining");
        String displayName = root.getString("display_name", "Mining");
        int maxLevel = root.getInt("max_level", 99);
        boolean requireCorrectTool = root.getBoolean("require_correct_tool", true);
        boolean debug = root.getBoolean("debug", false);

        // messages
        org.bukkit.configuration.ConfigurationSection msg = root.getConfigurationSection("messages");
        // The two message flags default differently when the messages section is missing: the
        // action bar flag becomes false while the level-up chat flag becomes true.
        boolean msgActionbar = msg != null && msg.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = msg == null || msg.getBoolean("levelup_chat", true);

        // XP defaults + overrides
        long pickDef = 5, shovDef = 3;
        Map<Material, Long> overrides = new EnumMap<>(Material.class);
        org.bukkit.configuration.ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            org.bukkit.configuration.ConfigurationSection defaults = xp.getConfigurationSection("defaults");
            if (defaults != null) {
                // These are only read when a defaults section exists; otherwise the literals 5 and
                // 3 set above stay in effect.
                pickDef = defaults.getLong("pickaxe", 5);
                shovDef = defaults.getLong("shovel", 3);
            }
            org.bukkit.configuration.ConfigurationSection ov = xp.getConfigurationSection("overrides");
            if (ov != null) {
                org.bukkit.configuration.ConfigurationSection mats = ov.getConfigurationSection("materials");
                if (mats != null) {
                    // Keys are trimmed and uppercased before matching, so stone and " Stone " both
                    // resolve to STONE; unknown names make valueOf throw IllegalArgumentException
                    // and the entry is skipped silently.
                    for (String key : mats.getKeys(false)) {
                        if (key == null) continue;
                        try {
                            Material m = Material.valueOf(key.trim().toUpperCase(Locale.ROOT));
                            // A missing or non-numeric value reads as 0 and negatives are clamped,
                            // so a bad entry still replaces the tool default with 0 XP; keys
                            // resolving to the same material overwrite each other.
                            long v = mats.getLong(key, 0);
                            overrides.put(m, Math.max(0, v));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        }

        // Multipliers
        MultipliersCfg multipliers = new MultipliersCfg(false, 1.0, false, 0.0, 0.0);
        // Each subsection is read independently, so a present silk_touch block with a missing
        // fortune block still yields fortune disabled with 0 per level and a 0 cap.
        if (xp != null) {
            org.bukkit.configuration.ConfigurationSection mult = xp.getConfigurationSection("multipliers");
            if (mult != null) {
                org.bukkit.configuration.ConfigurationSection silk = mult.getConfigurationSection("silk_touch");
                boolean silkEnabled = silk != null && silk.getBoolean("enabled", false);
                double silkMul = silk != null ? silk.getDouble("multiplier", 1.0) : 1.0;

                org.bukkit.configuration.ConfigurationSection fortune = mult.getConfigurationSection("fortune");
                boolean fortuneEnabled = fortune != null && fortune.getBoolean("enabled", false);
                double perLevel = fortune != null ? fortune.getDouble("per_level", 0.0) : 0.0;
                double fortuneMax = fortune != null ? fortune.getDouble("max", 0.0) : 0.0;

                multipliers = new MultipliersCfg(silkEnabled, silkMul, fortuneEnabled, perLevel, fortuneMax);
            }
        }

        // ORAXEN
        org.bukkit.configuration.ConfigurationSection ox = root.getConfigurationSection("oraxen");
        // The custom block feature stays off unless the oraxen section exists and its enabled key
        // is true.
        boolean oxEnabled = ox != null && ox.getBoolean("enabled", false);
        long oxDefaultXp = ox != null ? ox.getLong("default_xp", 0) : 0;
        ToolType oxDefaultTool = ToolType.ANY;
        if (ox != null) {
            String t = ox.getString("default_tool", "ANY");
            // Catching Exception covers both an unknown tool name and a null string, leaving ANY
            // in place; e.g. pickaxe is uppercased to PICKAXE and accepted.
            try { oxDefaultTool = ToolType.valueOf(t.trim().toUpperCase(Locale.ROOT)); } catch (Exception ignored) {}
        }
        Map<String, OraxenBlockCfg> oxBlocks = new HashMap<>();
        if (ox != null) {
            org.bukkit.configuration.ConfigurationSection blo = ox.getConfigurationSection("blocks");
            if (blo != null) {
                for (String id : blo.getKeys(false)) {
                    org.bukkit.configuration.ConfigurationSection perBlock = blo.getConfigurationSection(id);
                    // Entries written as plain values rather than nested maps have no section and
                    // are skipped.
                    if (perBlock == null) continue;
                    // Each block inherits default_xp and default_tool when its own keys are
                    // missing, and keeps the default tool when its tool name is invalid.
                    long xpv = perBlock.getLong("xp", oxDefaultXp);
                    ToolType tool = oxDefaultTool;
                    String tstr = perBlock.getString("tool", oxDefaultTool.name());
                    try { tool = ToolType.valueOf(tstr.trim().toUpperCase(Locale.ROOT)); } catch (Exception ignored) {}
                    // Ids are lowercased, so ids that differ only in case collapse into a single
                    // entry.
                    oxBlocks.put(id.toLowerCase(Locale.ROOT), new OraxenBlockCfg(xpv, tool));
                }
            }
        }
        OraxenCfg oraxen = new OraxenCfg(oxEnabled, oxDefaultXp, oxDefaultTool, oxBlocks);

        // anti-exploit
        org.bukkit.configuration.ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        // Player-placed blocks are ignored by default, including when the whole anti_exploit
        // section is missing.
        boolean aeIgnorePlaced = ae != null ? ae.getBoolean("ignore_player_placed", true) : true;

        // Both game mode filters default to on, and are only replaced when an ignore_gamemodes
        // section exists.
        boolean aeIgnoreCreative = true;
        boolean aeIgnoreSpectator = true;
        if (ae != null) {
            org.bukkit.configuration.ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                aeIgnoreCreative = gm.getBoolean("creative", true);
                aeIgnoreSpectator = gm.getBoolean("spectator", true);
            }
        }

        // Rate limiting defaults to off with a ceiling of 250, used when the rate_limit section is
        // absent.
        boolean aeRateEnabled = false;
        long aeMaxPerSec = 250;
        if (ae != null) {
            org.bukkit.configuration.ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                aeRateEnabled = rl.getBoolean("enabled", false);
                aeMaxPerSec = rl.getLong("max_xp_per_second", 250);
            }
        }

        String aeFile = "placed_blocks.yml";
        int aeAutosave = 300;
        boolean aeLog = false;
        if (ae != null) {
            org.bukkit.configuration.ConfigurationSection pt = ae.getConfigurationSection("placed_tracking");
            if (pt != null) {
                String f2 = pt.getString("file", aeFile);
                // A blank file name keeps placed_blocks.yml, so the tracking file name is never
                // empty.
                aeFile = (f2 == null || f2.isBlank()) ? aeFile : f2;
                aeAutosave = pt.getInt("autosave_seconds", 300);
                aeLog = pt.getBoolean("log_saves", false);
            }
        }

        PlacedScope placedScope = PlacedScope.MINEABLE_TAGS;
        if (ae != null) {
            String scope = ae.getString("placed_scope", "MINEABLE_TAGS");
            // String.valueOf turns a null into the text null, which is not a valid constant, so
            // any bad or missing-typed value leaves MINEABLE_TAGS.
            try { placedScope = PlacedScope.valueOf(String.valueOf(scope).trim().toUpperCase(Locale.ROOT)); }
            catch (Exception ignored) {}
        }

        return new MiningConfig(
                enabled, skillId, displayName, maxLevel, requireCorrectTool, debug,
                msgActionbar, msgLevelupChat,
                pickDef, shovDef, overrides,
                multipliers, oraxen,
                aeIgnorePlaced, aeIgnoreCreative, aeIgnoreSpectator,
                aeRateEnabled, aeMaxPerSec,
                aeFile, aeAutosave, aeLog, placedScope
        );
    }

    /**
     * Builds a lowercase set from a list, dropping nulls and blank entries; a namespaced value
     * such as minecraft:plains adds both minecraft:plains and plains, while a value ending in a
     * colon adds only itself.
     */
    private static Set<String> normalizeBiomeList(List<String> list) {
        Set<String> out = new HashSet<>();
        if (list == null) return out;
        for (String raw : list) {
            if (raw == null) continue;
            String v = raw.trim();
            if (v.isEmpty()) continue;
            String lower = v.toLowerCase(Locale.ROOT);

            if (lower.contains(":")) {
                out.add(lower);
                int idx = lower.indexOf(':');
                if (idx >= 0 && idx + 1 < lower.length()) out.add(lower.substring(idx + 1));
            } else {
                out.add(lower);
            }
        }
        return out;
    }

    // ===== Accessors =====
    public String getDisplayName() { return displayName; }

    /**
     * Optional helper: auto-generate material overrides list when enabled in mining.yml.
     *
     * YAML (example):
     * mining:
     *   xp:
     *     overrides:
     *       auto_generate:
     *         enabled: true
     *         mode: RESET_ALL # MISSING_ONLY | RESET_ALL
     *         disable_after_run: true
     *         include_pickaxe: true
     *         include_shovel: true
     *         log_summary: true
     *
     * This writes entries under: mining.xp.overrides.materials with a default XP per block.
     *  - pickaxeDefault for MINEABLE_PICKAXE blocks
     *  - shovelDefault for MINEABLE_SHOVEL blocks (that aren't already pickaxe)
     *
     * Returns true if the file was written.
     */
    public static boolean autoGenerateOverridesIfEnabled(JavaPlugin plugin) {
        // Unlike load, this returns false without creating anything when the file, the mining
        // section or the xp section is missing.
        File f = new File(plugin.getDataFolder(), "mining.yml");
        if (!f.exists()) return false;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        org.bukkit.configuration.ConfigurationSection root = cfg.getConfigurationSection("mining");
        if (root == null) return false;
        org.bukkit.configuration.ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp == null) return false;
        org.bukkit.configuration.ConfigurationSection overrides = xp.getConfigurationSection("overrides");
        // A newly created overrides section exists only in memory and is saved only if a later
        // step sets changed.
        if (overrides == null) overrides = xp.createSection("overrides");
        org.bukkit.configuration.ConfigurationSection ag = overrides.getConfigurationSection("auto_generate");
        if (ag == null) return false; // feature not configured

        boolean enabled = ag.getBoolean("enabled", false);
        if (!enabled) return false; // disabled

        String modeStr = ag.getString("mode", "MISSING_ONLY");
        // Any mode other than RESET_ALL, compared ignoring case and surrounding spaces, behaves as
        // MISSING_ONLY.
        boolean resetAll = "RESET_ALL".equalsIgnoreCase(String.valueOf(modeStr).trim());
        boolean disableAfter = ag.getBoolean("disable_after_run", true);
        boolean includePickaxe = ag.getBoolean("include_pickaxe", true);
        boolean includeShovel = ag.getBoolean("include_shovel", true);
        boolean logSummary = ag.getBoolean("log_summary", true);

        // Defaults to apply when generating
        org.bukkit.configuration.ConfigurationSection defaults = xp.getConfigurationSection("defaults");
        // Defaults are read straight from the file with the same 5 and 3 fallbacks as load, and
        // are written into the materials map exactly as read.
        long pickaxeDefault = defaults != null ? defaults.getLong("pickaxe", 5) : 5;
        long shovelDefault = defaults != null ? defaults.getLong("shovel", 3) : 3;

        // Existing materials map
        org.bukkit.configuration.ConfigurationSection materials = overrides.getConfigurationSection("materials");
        if (materials == null) materials = overrides.createSection("materials");

        // Track existing keys (normalized)
        Set<String> existing = new HashSet<>();
        // Existing keys are uppercased, so a hand-written lowercase key like stone counts as STONE
        // and blocks regeneration of it in MISSING_ONLY mode.
        for (String k : materials.getKeys(false)) {
            if (k != null) existing.add(k.trim().toUpperCase(Locale.ROOT));
        }

        int addedP = 0, addedS = 0;
        boolean changed = false;

        // Collect tags using API
        Set<Material> pickaxeSet = new HashSet<>();
        if (includePickaxe) {
            // If the tag lookup throws, the set stays empty and the pickaxe pass below adds
            // nothing.
            try { pickaxeSet.addAll(org.bukkit.Tag.MINEABLE_PICKAXE.getValues()); } catch (Throwable ignored) {}
        }

        // Apply pickaxe blocks first
        if (includePickaxe && !pickaxeSet.isEmpty()) {
            for (Material m : pickaxeSet) {
                String key = m.name();
                String norm = key.toUpperCase(Locale.ROOT);
                // In MISSING_ONLY mode an existing STONE: 10 is kept; in RESET_ALL it is
                // overwritten with the pickaxe default, e.g. 5.
                if (!resetAll && existing.contains(norm)) continue;
                materials.set(key, pickaxeDefault);
                existing.add(norm);
                addedP++;
                changed = true;
            }
        }

        // Then shovel-only blocks (skip ones already processed by pickaxe tag)
        if (includeShovel) {
            // A failure partway through the tag loop ends the shovel pass, but entries already set
            // and counted remain.
            try {
                for (Material m : org.bukkit.Tag.MINEABLE_SHOVEL.getValues()) {
                    // Blocks in both tags keep the pickaxe default; this check relies on
                    // pickaxeSet, so when include_pickaxe is false every shovel-tagged block not
                    // already present gets the shovel default.
                    if (pickaxeSet.contains(m)) continue; // already covered above
                    String key = m.name();
                    String norm = key.toUpperCase(Locale.ROOT);
                    if (!resetAll && existing.contains(norm)) continue;
                    materials.set(key, shovelDefault);
                    existing.add(norm);
                    addedS++;
                    changed = true;
                }
            } catch (Throwable ignored) {}
        }

        // Disable after run
        if (disableAfter && enabled) {
            // Turning the flag off counts as a change, so with disable_after_run the file is saved
            // even when no material was added, and the next call returns false early.
            ag.set("enabled", false);
            changed = true;
        }

        boolean wrote = false;
        if (changed) {
            // A save failure is only logged; the method then returns false even though entries
            // were set in memory.
            try { cfg.save(f); wrote = true; }
            catch (Exception e) { plugin.getLogger().warning("Failed to save mining.yml after auto-generate: " + e.getMessage()); }
        }

        if (logSummary) {
            // The counts report entries written in this run, e.g. pickaxe=0, shovel=0, wrote=true
            // when only the enabled flag was switched off.
            plugin.getLogger().info("Mining overrides generated: pickaxe=" + addedP + ", shovel=" + addedS + ", mode=" + (resetAll ? "RESET_ALL" : "MISSING_ONLY") + ", wrote=" + wrote);
        }
        return wrote;
    }

    public boolean isEnabled() { return enabled; }
    public String getSkillId() { return skillId; }
    public int getMaxLevel() { return maxLevel; }
    public boolean isRequireCorrectTool() { return requireCorrectTool; }
    public boolean isDebug() { return debug; }

    // messages
    public boolean isMsgActionbar() { return msgActionbar; }
    public boolean isMsgLevelupChat() { return msgLevelupChat; }

    // XP
    public long getXpFor(Material block, ToolType type) {
        // A stored override wins regardless of tool; otherwise only PICKAXE selects the pickaxe
        // default, and SHOVEL, ANY or null all give the shovel default, e.g. 5 versus 3 with the
        // built-in defaults.
        if (block == null) return 0L;
        Long override = materialOverrides.get(block);
        if (override != null) return override;
        return type == ToolType.PICKAXE ? pickaxeDefaultXp : shovelDefaultXp;
    }

    public MultipliersCfg getMultipliers() { return multipliers; }
    public OraxenCfg getOraxen() { return oraxen; }

    // Oraxen helpers
    public boolean hasOraxenBlockId(String id) {
        // The id is trimmed and lowercased to match the keys stored by load, so " Ruby_Ore " finds
        // ruby_ore; null or blank ids give false.
        return id != null && !id.isBlank() && oraxen != null && oraxen.blocks != null && oraxen.blocks.containsKey(id.trim().toLowerCase(Locale.ROOT));
    }

    // Anti-exploit getters
    public boolean isAeIgnorePlayerPlaced() { return aeIgnorePlayerPlaced; }
    public boolean isAeIgnoreCreative() { return aeIgnoreCreative; }
    public boolean isAeIgnoreSpectator() { return aeIgnoreSpectator; }
    public boolean isAeRateLimitEnabled() { return aeRateLimitEnabled; }
    public long getAeMaxXpPerSecond() { return aeMaxXpPerSecond; }
    public String getAePlacedFile() { return aePlacedFile; }
    public int getAeAutosaveSeconds() { return aeAutosaveSeconds; }
    public boolean isAeLogSaves() { return aeLogSaves; }
    public PlacedScope getAePlacedScope() { return aePlacedScope; }

    public boolean hasOverride(Material m) {
        // True for any material listed under the overrides even when its value is 0, in which case
        // getXpFor returns 0 instead of the tool default.
        return m != null && materialOverrides.containsKey(m);
    }
}
