/*
 * Reads forestry.yml from the plugin data folder into a snapshot of skill, XP, anti-exploit,
 * tree-context, tree-capitator and leaf-decay settings. load reads the YAML one section at a time
 * and falls back to built-in defaults wherever a key or section is absent. Where older and newer
 * key names both exist, load decides which one wins, then passes every value to the private
 * constructor, which clamps numeric settings into usable ranges. Callers read settings only
 * through getters, and no method changes a field after construction, so a new load call is the
 * only way to pick up edits to the file.
 */
package com.cyvivik.skills.forestry;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ForestryConfig {

    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;

    private final boolean requireCorrectTool;

    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    /**
     * Holds only materials with a positive configured XP value; getXpFor turns a missing entry
     * into 0.
     */
    private final Map<Material, Long> materialXp;

    private final boolean aeIgnorePlayerPlaced;
    private final boolean aeIgnoreCreative;
    private final boolean aeIgnoreSpectator;

    private final boolean aeRateLimitEnabled;
    private final long aeMaxXpPerSecond;

    private final String aePlacedFile;
    private final int aeAutosaveSeconds;
    private final boolean aeLogSaves;

    private final boolean treeCtxEnabled;
    private final int treeCtxRadius;
    private final int treeCtxMinFoliage;

    /**
     * The capitator limits below are clamped by the constructor, so counts, radii, heights and
     * per-tick budgets are at least 1, and depths and leaf sample extents are at least 0.
     */
    private final boolean tcEnabled;
    private final boolean tcOnlyBottomTwo;
    /**
     * Resolved by load from trigger_depth, trigger_mode or only_bottom_two, and never negative
     * once constructed.
     */
    private final int tcTriggerDepth;
    private final boolean tcRequireFull2x2Base;
    private final int tcMaxLogs;
    private final int tcMaxPerTick;
    private final int tcMaxRadius;
    private final int tcMaxHeight;
    private final boolean tcIncludeRoots;
    private final boolean tcRespectPlaced;
    private final boolean tcRequireNaturalValidation;
    private final double tcXpMultiplier;
    private final boolean tcLeafAccelEnabled;
    private final int tcLeafSampleRadius;
    private final int tcLeafSampleVertical;
    private final int tcLeafPerTick;
    private final int tcLeafDurationTicks;

    private ForestryConfig(
            boolean enabled,
            String skillId,
            String displayName,
            int maxLevel,
            boolean requireCorrectTool,
            boolean msgActionbar,
            boolean msgLevelupChat,
            Map<Material, Long> materialXp,
            boolean aeIgnorePlayerPlaced,
            boolean aeIgnoreCreative,
            boolean aeIgnoreSpectator,
            boolean aeRateLimitEnabled,
            long aeMaxXpPerSecond,
            String aePlacedFile,
            int aeAutosaveSeconds,
            boolean aeLogSaves,
            boolean treeCtxEnabled,
            int treeCtxRadius,
            int treeCtxMinFoliage,
            boolean tcEnabled,
            boolean tcOnlyBottomTwo,
            int tcTriggerDepth,
            boolean tcRequireFull2x2Base,
            int tcMaxLogs,
            int tcMaxPerTick,
            int tcMaxRadius,
            int tcMaxHeight,
            boolean tcIncludeRoots,
            boolean tcRespectPlaced,
            boolean tcRequireNaturalValidation,
            double tcXpMultiplier,
            boolean tcLeafAccelEnabled,
            int tcLeafSampleRadius,
            int tcLeafSampleVertical,
            int tcLeafPerTick,
            int tcLeafDurationTicks
    ) {
        this.enabled = enabled;
        this.skillId = skillId;
        // A null or blank name falls back to "Forestry"; otherwise surrounding whitespace is
        // dropped, so "  Logging " becomes "Logging".
        this.displayName = (displayName == null || displayName.isBlank()) ? "Forestry" : displayName.trim();
        this.maxLevel = maxLevel;
        this.requireCorrectTool = requireCorrectTool;

        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;

        this.materialXp = materialXp;

        this.aeIgnorePlayerPlaced = aeIgnorePlayerPlaced;
        this.aeIgnoreCreative = aeIgnoreCreative;
        this.aeIgnoreSpectator = aeIgnoreSpectator;

        this.aeRateLimitEnabled = aeRateLimitEnabled;
        this.aeMaxXpPerSecond = aeMaxXpPerSecond;

        this.aePlacedFile = aePlacedFile;
        this.aeAutosaveSeconds = aeAutosaveSeconds;
        this.aeLogSaves = aeLogSaves;

        this.treeCtxEnabled = treeCtxEnabled;
        // A radius of 0 or below would give an empty search area, so it is raised to 1; a negative
        // foliage minimum becomes 0.
        this.treeCtxRadius = Math.max(1, treeCtxRadius);
        this.treeCtxMinFoliage = Math.max(0, treeCtxMinFoliage);

        this.tcEnabled = tcEnabled;
        this.tcOnlyBottomTwo = tcOnlyBottomTwo;
        // Also guards against the -1 placeholder load uses, although load resolves that before
        // calling.
        this.tcTriggerDepth = Math.max(0, tcTriggerDepth);
        this.tcRequireFull2x2Base = tcRequireFull2x2Base;
        this.tcMaxLogs = Math.max(1, tcMaxLogs);
        this.tcMaxPerTick = Math.max(1, tcMaxPerTick);
        this.tcMaxRadius = Math.max(1, tcMaxRadius);
        this.tcMaxHeight = Math.max(1, tcMaxHeight);
        this.tcIncludeRoots = tcIncludeRoots;
        this.tcRespectPlaced = tcRespectPlaced;
        this.tcRequireNaturalValidation = tcRequireNaturalValidation;
        // Zero or negative multipliers become 1.0, so 0 or -0.5 in the file gives normal XP rather
        // than none, while 0.5 passes through unchanged.
        this.tcXpMultiplier = tcXpMultiplier <= 0 ? 1.0D : tcXpMultiplier;
        this.tcLeafAccelEnabled = tcLeafAccelEnabled;
        this.tcLeafSampleRadius = Math.max(0, tcLeafSampleRadius);
        this.tcLeafSampleVertical = Math.max(0, tcLeafSampleVertical);
        this.tcLeafPerTick = Math.max(1, tcLeafPerTick);
        this.tcLeafDurationTicks = Math.max(1, tcLeafDurationTicks);
    }

    public static ForestryConfig load(JavaPlugin plugin) {
        // Bukkit's loadConfiguration returns an empty configuration when the file is missing or
        // cannot be parsed, so every value below then takes its default.
        final File file = new File(plugin.getDataFolder(), "forestry.yml");
        final FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = cfg.getConfigurationSection("forestry");
        // The section is created in memory only and never saved, so that every later read on root
        // can skip null checks.
        if (root == null) root = cfg.createSection("forestry");

        final boolean enabled = root.getBoolean("enabled", true);
        final String skillId = root.getString("skill_id", "forestry");
        final int maxLevel = root.getInt("max_level", 99);
        final String displayName = root.getString("display_name", "Forestry");

        boolean requireCorrectTool = root.getBoolean("require_correct_tool", true);
        // Legacy keys: an explicit "allow_tool_requirement: false" disables the check, "allowed_axes_only" forces it
        if (root.contains("allow_tool_requirement")) {
            boolean allowToolReq = root.getBoolean("allow_tool_requirement", true);
            if (!allowToolReq) requireCorrectTool = false;
        }
        // Checked after the legacy allow_tool_requirement key, so allowed_axes_only: true turns
        // the check back on even when allow_tool_requirement: false turned it off.
        if (root.getBoolean("allowed_axes_only", false)) requireCorrectTool = true;

        final ConfigurationSection msg = root.getConfigurationSection("messages");
        // With no messages section, actionbar gain messages are off and level-up chat is on,
        // matching the per-key defaults.
        final boolean msgActionbar = msg != null && msg.getBoolean("gain_actionbar", false);
        final boolean msgLevelupChat = msg == null || msg.getBoolean("levelup_chat", true);

        // EnumMap keeps one entry per Material, so if two keys parse to the same material, the one
        // read later replaces the earlier one.
        final Map<Material, Long> xpMap = new EnumMap<>(Material.class);
        final ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            final ConfigurationSection mats = xp.getConfigurationSection("materials");
            if (mats != null) {
                // Keys are trimmed and upper-cased to match Material constants, so " oak_log" maps
                // to OAK_LOG; unknown names make valueOf throw and are skipped, and zero or
                // negative values are left out so they read as 0 XP.
                for (String key : mats.getKeys(false)) {
                    if (key == null) continue;
                    try {
                        Material mat = Material.valueOf(key.trim().toUpperCase(Locale.ROOT));
                        long val = mats.getLong(key, 0L);
                        if (val > 0) xpMap.put(mat, val);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        final ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        // These defaults apply when the anti_exploit section, or any of its subsections, is
        // absent; within a present subsection each missing key gets the same default again.
        boolean ignorePlaced = true;
        boolean ignoreCreative = true;
        boolean ignoreSpectator = true;

        boolean rateEnabled = false;
        long maxXpPerSec = 200;

        String placedFile = "placed_blocks.yml";
        int autosaveSeconds = 300;
        boolean logSaves = false;

        if (ae != null) {
            ignorePlaced = ae.getBoolean("ignore_player_placed", true);

            final ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }

            final ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                rateEnabled = rl.getBoolean("enabled", false);
                maxXpPerSec = rl.getLong("max_xp_per_second", 200);
            }

            final ConfigurationSection pt = ae.getConfigurationSection("placed_tracking");
            if (pt != null) {
                String f = pt.getString("file", "placed_blocks.yml");
                // A blank or missing file name keeps placed_blocks.yml rather than pointing
                // tracking at an empty path.
                if (f != null && !f.isBlank()) placedFile = f;
                autosaveSeconds = pt.getInt("autosave_seconds", 300);
                logSaves = pt.getBoolean("log_saves", false);
            }
        }

        final ConfigurationSection tc = root.getConfigurationSection("tree_context");
        boolean tcEnabled = true;
        int tcRadius = 4;
        int tcMin = 2;
        if (tc != null) {
            tcEnabled = tc.getBoolean("enabled", true);
            tcRadius = tc.getInt("radius", 4);
            tcMin = tc.getInt("min_foliage_blocks", 2);
        }

        final ConfigurationSection tcap = root.getConfigurationSection("tree_capitator");
        boolean capEnabled = true;
        boolean onlyBottomTwo = true;
        // -1 marks the depth as not set by trigger_mode or trigger_depth, so that the fallback
        // after this block can derive it from only_bottom_two.
        int triggerDepth = -1;
        boolean requireFull2x2 = false;
        int maxLogs = 512;
        int perTick = 40;
        int maxRad = 8;
        int maxH = 48;
        boolean includeRoots = true;
        boolean respectPlaced = true;
        boolean requireNaturalValidation = true;
        double xpMultiplier = 1.0D;

        if (tcap != null) {
            // When both keys are present, the newer enable_tree_capitator key takes priority over
            // enabled; the same rule applies to require_bottom_two_logs over only_bottom_two.
            capEnabled = tcap.contains("enable_tree_capitator") ? tcap.getBoolean("enable_tree_capitator") : tcap.getBoolean("enabled", true);
            onlyBottomTwo = tcap.contains("require_bottom_two_logs") ? tcap.getBoolean("require_bottom_two_logs") : tcap.getBoolean("only_bottom_two", true);
            if (tcap.contains("trigger_mode")) {
                // String.valueOf lets non-string values such as numbers be compared as text;
                // unrecognised modes leave the depth unchanged, still -1 if nothing else set it.
                final String mode = String.valueOf(tcap.get("trigger_mode")).trim().toUpperCase(Locale.ROOT);
                if ("BOTTOM_MOST".equals(mode) || "BOTTOMMOST".equals(mode)) triggerDepth = 1;
                else if ("ANY".equals(mode)) triggerDepth = 0;
                else if ("BOTTOM_TWO".equals(mode) || "BOTTOM2".equals(mode)) triggerDepth = 2;
            }
            if (tcap.contains("trigger_depth")) {
                // An explicit trigger_depth overrides trigger_mode, so trigger_mode: ANY with
                // trigger_depth: 3 gives 3. The default argument is used only when the value is
                // not numeric, keeping the mode's depth or 1 if no mode set one; negative numbers
                // become 0.
                triggerDepth = Math.max(0, tcap.getInt("trigger_depth", triggerDepth < 0 ? 1 : triggerDepth));
            }
            requireFull2x2 = tcap.getBoolean("require_full_2x2_base", false);
            maxLogs = tcap.getInt("max_logs_per_tree", 512);
            perTick = tcap.getInt("max_breaks_per_tick", 40);
            // As with the flags above, the newer max_scan_radius and max_scan_depth_or_height
            // names take priority, and the older max_radius and max_height are read only when the
            // newer key is absent.
            maxRad = tcap.contains("max_scan_radius") ? tcap.getInt("max_scan_radius", 8) : tcap.getInt("max_radius", 8);
            maxH = tcap.contains("max_scan_depth_or_height") ? tcap.getInt("max_scan_depth_or_height", 48) : tcap.getInt("max_height", 48);
            includeRoots = tcap.getBoolean("include_roots", true);
            respectPlaced = tcap.getBoolean("respect_placed_blocks", true);
            requireNaturalValidation = tcap.getBoolean("require_natural_tree_validation", true);
            // The newer override key wins if both are present; if neither is present the
            // multiplier stays 1.0.
            if (tcap.contains("xp_per_log_override_or_multiplier")) {
                xpMultiplier = tcap.getDouble("xp_per_log_override_or_multiplier", 1.0D);
            } else if (tcap.contains("xp_multiplier")) {
                xpMultiplier = tcap.getDouble("xp_multiplier", 1.0D);
            }
        }
        // If no trigger key set a depth, only_bottom_two chooses it: true gives 2, false gives 0;
        // this also covers a missing tree_capitator section, where the default true yields 2.
        if (triggerDepth < 0) {
            triggerDepth = onlyBottomTwo ? 2 : 0;
        }

        boolean leafAccelEnabled = false;
        int leafSampleRadius = 2;
        int leafSampleVertical = 1;
        int leafPerTick = 60;
        int leafDuration = 200;
        // The nested accelerate_leaf_decay section is read first, then the flat keys override it,
        // so a section with duration_ticks: 200 plus accelerated_leaf_decay_ticks_or_speed: 100
        // ends with a duration of 100.
        if (tcap != null) {
            final ConfigurationSection lad = tcap.getConfigurationSection("accelerate_leaf_decay");
            if (lad != null) {
                leafAccelEnabled = lad.getBoolean("enabled", false);
                leafSampleRadius = lad.getInt("sample_radius", 2);
                leafSampleVertical = lad.getInt("sample_vertical", 1);
                leafPerTick = lad.getInt("per_tick_budget", 60);
                leafDuration = lad.getInt("duration_ticks", 200);
            }
            if (tcap.contains("accelerated_leaf_decay_enabled")) {
                leafAccelEnabled = tcap.getBoolean("accelerated_leaf_decay_enabled", leafAccelEnabled);
            }
            if (tcap.contains("accelerated_leaf_decay_ticks_or_speed")) {
                leafDuration = tcap.getInt("accelerated_leaf_decay_ticks_or_speed", leafDuration);
            }
        }

        // Values are passed raw; clamping and the display-name fallback happen in the constructor,
        // so both the argument order here and the parameter order there must stay in line.
        return new ForestryConfig(
                enabled,
                skillId,
                displayName,
                maxLevel,
                requireCorrectTool,
                msgActionbar,
                msgLevelupChat,
                xpMap,
                ignorePlaced,
                ignoreCreative,
                ignoreSpectator,
                rateEnabled,
                maxXpPerSec,
                placedFile,
                autosaveSeconds,
                logSaves,
                tcEnabled,
                tcRadius,
                tcMin,
                capEnabled,
                onlyBottomTwo,
                triggerDepth,
                requireFull2x2,
                maxLogs,
                perTick,
                maxRad,
                maxH,
                includeRoots,
                respectPlaced,
                requireNaturalValidation,
                xpMultiplier,
                leafAccelEnabled,
                leafSampleRadius,
                leafSampleVertical,
                leafPerTick,
                leafDuration
        );
    }

    public boolean isEnabled() { return enabled; }
    public String getSkillId() { return skillId; }
    public String getDisplayName() { return displayName; }
    public int getMaxLevel() { return maxLevel; }

    public boolean isRequireCorrectTool() { return requireCorrectTool; }

    public boolean isMsgActionbar() { return msgActionbar; }
    public boolean isMsgLevelupChat() { return msgLevelupChat; }

    /**
     * A null material or one absent from the map gives 0; the Math.max guard keeps the result
     * non-negative even though load stores only positive values.
     */
    public long getXpFor(Material mat) {
        if (mat == null) return 0L;
        Long v = materialXp.get(mat);
        return v == null ? 0L : Math.max(0L, v);
    }

    public boolean isAeIgnorePlayerPlaced() { return aeIgnorePlayerPlaced; }
    public boolean isAeIgnoreCreative() { return aeIgnoreCreative; }
    public boolean isAeIgnoreSpectator() { return aeIgnoreSpectator; }

    public boolean isAeRateLimitEnabled() { return aeRateLimitEnabled; }
    public long getAeMaxXpPerSecond() { return aeMaxXpPerSecond; }

    public String getAePlacedFile() { return aePlacedFile; }
    public int getAeAutosaveSeconds() { return aeAutosaveSeconds; }
    public boolean isAeLogSaves() { return aeLogSaves; }

    public boolean isTreeCtxEnabled() { return treeCtxEnabled; }
    public int getTreeCtxRadius() { return treeCtxRadius; }
    public int getTreeCtxMinFoliage() { return treeCtxMinFoliage; }

    public boolean isTcEnabled() { return tcEnabled; }
    public boolean isTcOnlyBottomTwo() { return tcOnlyBottomTwo; }
    public int getTcTriggerDepth() { return tcTriggerDepth; }
    public boolean isTcRequireFull2x2Base() { return tcRequireFull2x2Base; }
    public int getTcMaxLogs() { return tcMaxLogs; }
    public int getTcMaxPerTick() { return tcMaxPerTick; }
    public int getTcMaxRadius() { return tcMaxRadius; }
    public int getTcMaxHeight() { return tcMaxHeight; }
    public boolean isTcIncludeRoots() { return tcIncludeRoots; }
    public boolean isTcRespectPlaced() { return tcRespectPlaced; }
    public boolean isTcRequireNaturalValidation() { return tcRequireNaturalValidation; }
    public double getTcXpMultiplier() { return tcXpMultiplier; }
    public boolean isTcLeafAccelEnabled() { return tcLeafAccelEnabled; }
    public int getTcLeafSampleRadius() { return tcLeafSampleRadius; }
    public int getTcLeafSampleVertical() { return tcLeafSampleVertical; }
    public int getTcLeafPerTick() { return tcLeafPerTick; }
    public int getTcLeafDurationTicks() { return tcLeafDurationTicks; }
}
