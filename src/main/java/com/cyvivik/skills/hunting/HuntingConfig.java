/*
 * Reads hunting.yml from the plugin's data folder into an immutable set of hunting-skill settings,
 * falling back to a built-in default for every key or section that is absent. The static load
 * method parses each section (general, messages, anti_exploit, xp), applies defaults and sanitises
 * values, then passes everything to the private constructor in one call, so a config object can
 * only come from load. The getters return the same set and map instances that load built.
 * HuntingListener consults these settings on every spawn and death event.
 */
package com.cyvivik.skills.hunting;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class HuntingConfig {

    private final boolean enabled;

    private final String skillId;
    private final String displayName;
    private final int maxLevel;
    private final boolean debug;

    // Messages
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    // Anti-exploit
    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;
    /**
     * Spawn reasons whose creatures are flagged at spawn so that killing them never grants XP;
     * empty when none are configured.
     */
    private final Set<CreatureSpawnEvent.SpawnReason> blockedReasons;

    private final boolean ignoreBabies;
    private final boolean ignoreNamed;
    private final boolean ignoreTamed;

    private final boolean rateLimitEnabled;
    private final long maxXpPerSecond;

    // XP defaults and overrides
    private final long defPassive;
    /**
     * Per-entity XP amounts; a type missing from this map earns nothing in HuntingListener, and a
     * stored 0 means award defPassive instead.
     */
    private final Map<EntityType, Long> entityOverrides;

    private HuntingConfig(
            boolean enabled,
            String skillId,
            String displayName,
            int maxLevel,
            boolean debug,
            boolean msgActionbar,
            boolean msgLevelupChat,
            boolean ignoreCreative,
            boolean ignoreSpectator,
            Set<CreatureSpawnEvent.SpawnReason> blockedReasons,
            boolean ignoreBabies,
            boolean ignoreNamed,
            boolean ignoreTamed,
            boolean rateLimitEnabled,
            long maxXpPerSecond,
            long defPassive,
            Map<EntityType, Long> entityOverrides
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
        this.blockedReasons = blockedReasons;
        this.ignoreBabies = ignoreBabies;
        this.ignoreNamed = ignoreNamed;
        this.ignoreTamed = ignoreTamed;
        this.rateLimitEnabled = rateLimitEnabled;
        // Negative values are clamped to 0 here, so a rate limit of -5 behaves as 0 and, when
        // enabled, blocks every award; maxLevel is not clamped.
        this.maxXpPerSecond = Math.max(0L, maxXpPerSecond);
        this.defPassive = Math.max(0L, defPassive);
        this.entityOverrides = entityOverrides;
    }

    /**
     * Builds a config from disk without writing anything back; changes to the file only take
     * effect on the next call.
     */
    public static HuntingConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "hunting.yml");
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = cfg.getConfigurationSection("hunting");
        // A missing root section is replaced by an empty one so the lookups below need no null
        // checks and all of them return their defaults.
        if (root == null) {
            root = cfg.createSection("hunting");
        }

        boolean enabled = root.getBoolean("enabled", true);

        String skillId = root.getString("skill_id", "hunting");
        String displayName = root.getString("display_name", "Hunting");
        int maxLevel = root.getInt("max_level", 99);
        boolean debug = root.getBoolean("debug", false);

        ConfigurationSection messages = root.getConfigurationSection("messages");
        // The two message flags default differently when the messages section is absent: the
        // action bar is off and the level-up chat line is on, matching the per-key defaults used
        // when the section exists.
        boolean msgActionbar = messages != null && messages.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = messages == null || messages.getBoolean("levelup_chat", true);

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        // Anti-exploit defaults apply when the whole anti_exploit section is missing; each nested
        // lookup below repeats the same default for a missing key.
        boolean ignoreCreative = true;
        boolean ignoreSpectator = true;
        Set<CreatureSpawnEvent.SpawnReason> blocked = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        boolean ignoreBabies = true;
        boolean ignoreNamed = true;
        boolean ignoreTamed = true;
        boolean rlEnabled = false;
        long maxPerSec = 300L;

        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }

            // Entries are trimmed and upper-cased before enum lookup, so " spawner " matches
            // SPAWNER; names that match no SpawnReason are dropped silently, and a repeated name
            // collapses into one entry of the EnumSet.
            for (String s : ae.getStringList("blocked_spawn_reasons")) {
                try {
                    blocked.add(CreatureSpawnEvent.SpawnReason.valueOf(s.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                    // ignore bad values
                }
            }

            ignoreBabies = ae.getBoolean("ignore_babies", true);
            ignoreNamed = ae.getBoolean("ignore_named_mobs", true);
            ignoreTamed = ae.getBoolean("ignore_tamed", true);

            ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                rlEnabled = rl.getBoolean("enabled", false);
                // A missing or non-numeric max_xp_per_second falls back to 300.
                maxPerSec = rl.getLong("max_xp_per_second", 300L);
            }
        }

        // Default XP for an override entry whose value is 0 or negative; 12 unless
        // xp.defaults.passive says otherwise.
        long dPassive = 12L;
        Map<EntityType, Long> overrides = new EnumMap<>(EntityType.class);

        ConfigurationSection xp = root.getConfigurationSection("xp");
        if (xp != null) {
            ConfigurationSection def = xp.getConfigurationSection("defaults");
            if (def != null) {
                dPassive = def.getLong("passive", 12L);
            }

            ConfigurationSection ov = xp.getConfigurationSection("overrides");
            if (ov != null) {
                ConfigurationSection ents = ov.getConfigurationSection("entities");
                if (ents != null) {
                    // Only direct child keys are read, each one an entity type name matched
                    // case-insensitively after trimming, so "Zombie" and "ZOMBIE" both map to
                    // ZOMBIE and a later duplicate overwrites an earlier one.
                    for (String key : ents.getKeys(false)) {
                        try {
                            EntityType t = EntityType.valueOf(key.trim().toUpperCase(Locale.ROOT));
                            // Negative amounts become 0, which the listener treats as "use the
                            // passive default": with the default passive of 12, cow: -3 awards 12
                            // XP per kill.
                            overrides.put(t, Math.max(0L, ents.getLong(key, 0L)));
                        } catch (IllegalArgumentException ignored) {
                            // ignore bad entity types
                        }
                    }
                }
            }
        }

        return new HuntingConfig(enabled,
                skillId, displayName, maxLevel, debug,
                msgActionbar, msgLevelupChat,
                ignoreCreative, ignoreSpectator, blocked, ignoreBabies, ignoreNamed, ignoreTamed,
                rlEnabled, maxPerSec,
                dPassive, overrides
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

    public Set<CreatureSpawnEvent.SpawnReason> getBlockedReasons() {
        return blockedReasons;
    }

    public boolean isIgnoreBabies() {
        return ignoreBabies;
    }

    public boolean isIgnoreNamed() {
        return ignoreNamed;
    }

    public boolean isIgnoreTamed() {
        return ignoreTamed;
    }

    public boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }

    public long getMaxXpPerSecond() {
        return maxXpPerSecond;
    }

    public long getDefPassive() {
        return defPassive;
    }

    public Map<EntityType, Long> getEntityOverrides() {
        return entityOverrides;
    }
}
