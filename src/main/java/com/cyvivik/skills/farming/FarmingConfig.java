/*
 * Reads the farming section of farming.yml from the plugin's data folder once, in load, and
 * captures every setting in final fields of a new instance. Missing sections and keys fall back to
 * hard-coded defaults, and material names that match no Material constant are skipped instead of
 * failing the load. FarmingListener queries the instance on every block break for the master
 * switch, game-mode filters, maturity and stacked-crop rules, the per-second XP cap and the
 * per-material XP table. Picking up edited values means calling load again and handing the new
 * instance to its users.
 */
package com.cyvivik.skills.farming;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads farming.yml keys and exposes typed accessors.
 */
public final class FarmingConfig {
    /**
     * Master switch; when false the listener returns before reading any other setting.
     */
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;

    private final boolean debug;
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;

    private final boolean requireMatureAgeable;
    private final boolean requireNotBaseEnabled;
    /**
     * Materials whose broken block pays XP only when the block directly below is the same
     * material; holds only keys whose YAML value is true.
     */
    private final Set<Material> notBaseMaterials;

    private final boolean rateLimitEnabled;
    /**
     * Per-player XP budget for one wall-clock second; the constructor guarantees it is never
     * negative.
     */
    private final long maxXpPerSecond;

    private final boolean disableCropTrample;
    private final boolean allowRavagerTrample;
    /**
     * World names copied verbatim from trample.worlds, with no case folding or validation;
     * duplicates collapse because the set is a HashSet.
     */
    private final Set<String> trampleWorlds;

    /**
     * XP paid per broken material; materials not in the map read as 0 through getXpFor. Values are
     * stored as configured, so a negative entry can exist and the listener treats it like 0.
     */
    private final Map<Material, Long> xpPerMaterial;

    /**
     * Only load calls this; the sets and map are kept by reference, so the instance sees exactly
     * the collections load built.
     */
    private FarmingConfig(boolean enabled, String skillId, String displayName, int maxLevel, boolean debug, boolean msgActionbar, boolean msgLevelupChat, boolean ignoreCreative, boolean ignoreSpectator, boolean requireMatureAgeable, boolean requireNotBaseEnabled, Set<Material> notBaseMaterials, boolean rateLimitEnabled, long maxXpPerSecond, boolean disableCropTrample, boolean allowRavagerTrample, Set<String> trampleWorlds, Map<Material, Long> xpPerMaterial) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        this.maxLevel = maxLevel;
        this.debug = debug;
        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;
        this.ignoreCreative = ignoreCreative;
        this.ignoreSpectator = ignoreSpectator;
        this.requireMatureAgeable = requireMatureAgeable;
        this.requireNotBaseEnabled = requireNotBaseEnabled;
        this.notBaseMaterials = notBaseMaterials;
        this.rateLimitEnabled = rateLimitEnabled;
        // Clamps a negative cap to 0, e.g. max_xp_per_second: -5 becomes 0, which with rate
        // limiting on rejects every positive award.
        this.maxXpPerSecond = Math.max(0L, maxXpPerSecond);
        this.disableCropTrample = disableCropTrample;
        this.allowRavagerTrample = allowRavagerTrample;
        this.trampleWorlds = trampleWorlds;
        this.xpPerMaterial = xpPerMaterial;
    }

    public static FarmingConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "farming.yml");
        // A missing or unreadable file gives an empty configuration, so every lookup below takes
        // its default value.
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("farming");
        // The created section exists only in memory and is never saved; it just lets the code
        // below read defaults without null checks.
        if (root == null) root = cfg.createSection("farming");

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "farming");
        String displayName = root.getString("display_name", "Farming");
        int maxLevel = root.getInt("max_level", 99);
        boolean debug = root.getBoolean("debug", false);

        ConfigurationSection messages = root.getConfigurationSection("messages");
        // The two message defaults differ: with no messages section the gain message is off and
        // the level-up chat line is on.
        boolean msgActionbar = messages != null && messages.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = messages == null || messages.getBoolean("levelup_chat", true);

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        // Defaults used when anti_exploit, or one of its subsections, is absent.
        boolean ignoreCreative = true;
        boolean ignoreSpectator = true;
        boolean requireMatureAgeable = true;
        boolean requireNotBaseEnabled = true;
        Set<Material> notBaseMats = EnumSet.noneOf(Material.class);
        boolean rlEnabled = false;
        long maxPerSec = 300L;
        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }
            requireMatureAgeable = ae.getBoolean("require_mature_ageable", true);
            ConfigurationSection nb = ae.getConfigurationSection("require_not_base_segment");
            if (nb != null) {
                requireNotBaseEnabled = nb.getBoolean("enabled", true);
                ConfigurationSection mats = nb.getConfigurationSection("materials");
                if (mats != null) {
                    for (String k : mats.getKeys(false)) {
                        try {
                            // Names are trimmed and upper-cased, so " wheat" matches WHEAT; keys
                            // set to false are not added, and an unknown name makes valueOf throw
                            // IllegalArgumentException, which drops just that key.
                            if (mats.getBoolean(k, false)) notBaseMats.add(Material.valueOf(k.trim().toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
            ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                rlEnabled = rl.getBoolean("enabled", false);
                // Read raw here; negative values are clamped by the constructor.
                maxPerSec = rl.getLong("max_xp_per_second", 300L);
            }
        }

        ConfigurationSection trample = root.getConfigurationSection("trample");
        // Defaults when the trample section is absent: trampling disabled, ravagers not allowed,
        // no worlds listed.
        boolean disableTrample = true;
        boolean allowRavager = false;
        Set<String> worlds = new HashSet<>();
        if (trample != null) {
            disableTrample = trample.getBoolean("disable_crop_trample", true);
            allowRavager = trample.getBoolean("allow_ravager_trample", false);
            List<String> wl = trample.getStringList("worlds");
            if (wl != null) worlds.addAll(wl);
        }

        Map<Material, Long> xp = new EnumMap<>(Material.class);
        ConfigurationSection xpSec = root.getConfigurationSection("xp");
        if (xpSec != null) {
            ConfigurationSection mats = xpSec.getConfigurationSection("materials");
            if (mats != null) {
                for (String k : mats.getKeys(false)) {
                    try {
                        Material m = Material.valueOf(k.trim().toUpperCase(Locale.ROOT));
                        // getLong falls back to 0 when the value is not a number, and a repeated
                        // key after normalisation overwrites the earlier entry.
                        xp.put(m, mats.getLong(k, 0L));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        return new FarmingConfig(enabled, skillId, displayName, maxLevel, debug, msgActionbar, msgLevelupChat,
                ignoreCreative, ignoreSpectator, requireMatureAgeable, requireNotBaseEnabled, notBaseMats,
                rlEnabled, maxPerSec, disableTrample, allowRavager, worlds, xp);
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
    public boolean isRequireMatureAgeable() { return requireMatureAgeable; }
    public boolean isRequireNotBaseEnabled() { return requireNotBaseEnabled; }
    /**
     * Plain set membership, so it returns true only for materials marked true under
     * require_not_base_segment.materials.
     */
    public boolean isNotBaseMaterial(Material m) { return notBaseMaterials.contains(m); }
    public boolean isRateLimitEnabled() { return rateLimitEnabled; }
    public long getMaxXpPerSecond() { return maxXpPerSecond; }
    public boolean isDisableCropTrample() { return disableCropTrample; }
    public boolean isAllowRavagerTrample() { return allowRavagerTrample; }
    public Set<String> getTrampleWorlds() { return trampleWorlds; }
    /**
     * Returns 0 for any material with no configured XP, which the listener treats as no award.
     */
    public long getXpFor(Material m) { return xpPerMaterial.getOrDefault(m, 0L); }
}
