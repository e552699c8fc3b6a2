/*
 * Loads every exploration-skill setting once, through load, from the exploration section of
 * exploration.yml. The result is an immutable snapshot of skill identity, message toggles,
 * anti-exploit limits, travel XP, biome discovery XP, landmark definitions and giant-mushroom
 * settings. Each subsection is optional, and when one is absent all its values keep the literal
 * defaults assigned just before it is read. The only disk write happens when biome auto-fill adds
 * registry biomes that are not yet listed; the whole configuration is then saved back to the same
 * file. Callers read the results through plain getters.
 */
package com.cyvivik.skills.exploration;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExplorationConfig {
    // Skill
    private final boolean enabled;
    private final String skillId;
    private final String displayName;
    private final int maxLevel;
    private final boolean debug;
    private final boolean msgActionbar;
    private final boolean msgLevelupChat;

    // Anti-exploit
    private final boolean ignoreCreative;
    private final boolean ignoreSpectator;
    private final boolean ignoreFlying;
    private final boolean ignoreGliding;
    private final boolean ignoreVehicle;
    private final boolean requireOnGround;
    private final double maxSampleDeltaBlocks;
    private final boolean rateLimitEnabled;
    private final long maxXpPerSecond;

    // Travel
    private final boolean travelEnabled;
    private final double xpPerBlock;
    private final int sampleIntervalTicks;
    private final boolean includeVerticalDistance;
    private final double minDistanceToCount;

    // Biome discovery
    private final boolean biomeEnabled;
    private final boolean perWorld;
    private final boolean autoFillMissing;
    private final long biomeDefaultXp;
    /**
     * Keys are biome names exactly as written in YAML, or namespaced registry keys for auto-filled
     * entries. The insertion order keeps configured entries first and then registry order.
     */
    private final Map<String, Long> biomeXp;

    // Landmarks
    private final boolean landmarksEnabled;
    private final String landmarksWorld;
    private final int landmarksCheckTicks;
    private final double landmarksRadius;
    private final List<LandmarkDef> landmarks;

    // Giant Mushroom — Capitator
    private final boolean gmEnabled;
    private final boolean gmRequireBottomTwo;
    private final int gmMaxBlocks;
    private final int gmMaxRadius;
    private final int gmMaxHeight;
    private final long gmXpPerBlock;

    /**
     * One parsed landmark entry. load always fills world from the section-wide landmarks world key
     * rather than from the entry. When yAuto is true, y holds the placeholder 64 rather than a
     * configured height.
     */
    public static final class LandmarkDef {
        public final String id;
        public final String name;
        public final String world;
        public final int x, z;
        public final boolean yAuto;
        public final int y;
        public final long xp;
        /**
         * The arguments run x, y, z even though the fields are declared x, z and then y, so
         * callers must follow this parameter order.
         */
        public LandmarkDef(String id, String name, String world, int x, int y, int z, boolean yAuto, long xp) {
            this.id = id; this.name = name; this.world = world; this.x = x; this.y = y; this.z = z; this.yAuto = yAuto; this.xp = xp;
        }
    }

    private ExplorationConfig(boolean enabled, String skillId, String displayName, int maxLevel, boolean debug,
                              boolean msgActionbar, boolean msgLevelupChat,
                              boolean ignoreCreative, boolean ignoreSpectator, boolean ignoreFlying, boolean ignoreGliding,
                              boolean ignoreVehicle, boolean requireOnGround, double maxSampleDeltaBlocks,
                              boolean rateLimitEnabled, long maxXpPerSecond,
                              boolean travelEnabled, double xpPerBlock, int sampleIntervalTicks, boolean includeVerticalDistance, double minDistanceToCount,
                              boolean biomeEnabled, boolean perWorld, boolean autoFillMissing, long biomeDefaultXp, Map<String, Long> biomeXp,
                              boolean landmarksEnabled, String landmarksWorld, int landmarksCheckTicks, double landmarksRadius, List<LandmarkDef> landmarks,
                              boolean gmEnabled, boolean gmRequireBottomTwo, int gmMaxBlocks, int gmMaxRadius, int gmMaxHeight, long gmXpPerBlock) {
        this.enabled = enabled;
        this.skillId = skillId;
        this.displayName = displayName;
        this.maxLevel = maxLevel;
        this.debug = debug;
        this.msgActionbar = msgActionbar;
        this.msgLevelupChat = msgLevelupChat;

        this.ignoreCreative = ignoreCreative;
        this.ignoreSpectator = ignoreSpectator;
        this.ignoreFlying = ignoreFlying;
        this.ignoreGliding = ignoreGliding;
        this.ignoreVehicle = ignoreVehicle;
        this.requireOnGround = requireOnGround;
        this.maxSampleDeltaBlocks = maxSampleDeltaBlocks;
        this.rateLimitEnabled = rateLimitEnabled;
        this.maxXpPerSecond = maxXpPerSecond;

        this.travelEnabled = travelEnabled;
        this.xpPerBlock = xpPerBlock;
        this.sampleIntervalTicks = sampleIntervalTicks;
        this.includeVerticalDistance = includeVerticalDistance;
        this.minDistanceToCount = minDistanceToCount;

        this.biomeEnabled = biomeEnabled;
        this.perWorld = perWorld;
        this.autoFillMissing = autoFillMissing;
        this.biomeDefaultXp = biomeDefaultXp;
        this.biomeXp = biomeXp;

        this.landmarksEnabled = landmarksEnabled;
        this.landmarksWorld = landmarksWorld;
        this.landmarksCheckTicks = landmarksCheckTicks;
        this.landmarksRadius = landmarksRadius;
        this.landmarks = landmarks;

        this.gmEnabled = gmEnabled;
        this.gmRequireBottomTwo = gmRequireBottomTwo;
        this.gmMaxBlocks = gmMaxBlocks;
        this.gmMaxRadius = gmMaxRadius;
        this.gmMaxHeight = gmMaxHeight;
        this.gmXpPerBlock = gmXpPerBlock;
    }

    public static ExplorationConfig load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "exploration.yml");
        // A missing or unreadable file yields an empty configuration here, so every setting falls
        // back to its default.
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = cfg.getConfigurationSection("exploration");
        // Creating the root in memory keeps later reads free of null checks. Because every
        // subsection is then absent, neither biome auto-fill nor a save can follow from it.
        if (root == null) root = cfg.createSection("exploration");

        boolean enabled = root.getBoolean("enabled", true);
        String skillId = root.getString("skill_id", "exploration");
        String displayName = root.getString("display_name", "Exploration");
        int maxLevel = root.getInt("max_level", 99);
        boolean debug = root.getBoolean("debug", false);

        ConfigurationSection messages = root.getConfigurationSection("messages");
        // With no messages section the two flags take different defaults: the action bar stays off
        // and the level-up chat stays on. These match the per-key defaults used when the section
        // exists.
        boolean msgActionbar = messages != null && messages.getBoolean("gain_actionbar", false);
        boolean msgLevelupChat = messages == null || messages.getBoolean("levelup_chat", true);

        ConfigurationSection ae = root.getConfigurationSection("anti_exploit");
        // These values apply when anti_exploit is absent. When it is present, each key is read on
        // its own, and the creative and spectator flags change only if ignore_gamemodes exists as
        // well.
        boolean ignoreCreative = true, ignoreSpectator = true, ignoreFlying = true, ignoreGliding = true, ignoreVehicle = true, requireOnGround = true;
        double maxSampleDeltaBlocks = 12.0;
        boolean rlEnabled = false; long maxPerSec = 300L;
        if (ae != null) {
            ConfigurationSection gm = ae.getConfigurationSection("ignore_gamemodes");
            if (gm != null) {
                ignoreCreative = gm.getBoolean("creative", true);
                ignoreSpectator = gm.getBoolean("spectator", true);
            }
            ignoreFlying = ae.getBoolean("ignore_flying", true);
            ignoreGliding = ae.getBoolean("ignore_gliding", true);
            ignoreVehicle = ae.getBoolean("ignore_vehicle", true);
            requireOnGround = ae.getBoolean("require_on_ground", true);
            maxSampleDeltaBlocks = ae.getDouble("max_sample_delta_blocks", 12.0);

            ConfigurationSection rl = ae.getConfigurationSection("rate_limit");
            if (rl != null) {
                rlEnabled = rl.getBoolean("enabled", false);
                maxPerSec = rl.getLong("max_xp_per_second", 300L);
            }
        }

        ConfigurationSection travel = root.getConfigurationSection("travel_xp");
        boolean travelEnabled = true;
        double xpPerBlock = 1.0;
        int sampleIntervalTicks = 10;
        boolean includeVerticalDistance = false;
        double minDistanceToCount = 0.2;
        if (travel != null) {
            travelEnabled = travel.getBoolean("enabled", true);
            xpPerBlock = travel.getDouble("xp_per_block", 1.0);
            sampleIntervalTicks = travel.getInt("sample_interval_ticks", 10);
            includeVerticalDistance = travel.getBoolean("include_vertical_distance", false);
            minDistanceToCount = travel.getDouble("min_distance_to_count", 0.2);
        }

        ConfigurationSection bio = root.getConfigurationSection("biome_discovery");
        boolean biomeEnabled = true;
        boolean perWorld = true;
        boolean autoFillMissing = true;
        long defaultXp = 50L;
        Map<String, Long> biomeXp = new LinkedHashMap<>();
        // Set only when auto-fill adds a biome, and it is the sole trigger for writing the file
        // back.
        boolean changed = false;
        if (bio != null) {
            biomeEnabled = bio.getBoolean("enabled", true);
            perWorld = bio.getBoolean("per_world", true);
            autoFillMissing = bio.getBoolean("auto_fill_missing", true);
            defaultXp = bio.getLong("default_xp", 50L);
            ConfigurationSection map = bio.getConfigurationSection("biomes");
            // An empty biomes section is created so that auto-filled keys have somewhere to be
            // written before the save.
            if (map == null) map = bio.createSection("biomes");
            for (String k : map.getKeys(false)) {
                // Configured values below zero clamp to 0, so a biome set to -20 stores 0. A value
                // that is not a number falls back to default_xp.
                biomeXp.put(k, Math.max(0L, map.getLong(k, defaultXp)));
            }

            if (autoFillMissing) {
                try {
                    // Any failure while reading the registry is swallowed. Biomes added before the
                    // failure stay in the map and still mark the file for saving.
                    Registry<Biome> registry = RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME);
                    for (Biome b : registry) {
                        // Keys are namespaced, for example minecraft:plains. An entry written as
                        // plains in YAML does not match, so the namespaced key is added alongside
                        // it at default_xp.
                        String modernKey = b.getKey().asString();
                        if (!biomeXp.containsKey(modernKey)) {
                            biomeXp.put(modernKey, defaultXp);
                            // reflect into YAML
                            map.set(modernKey, defaultXp);
                            changed = true;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        if (changed) {
            // The save rewrites the file with the merged biome list so the next load finds those
            // keys and does not add them again. If the save fails, only a warning is logged, and
            // the in-memory map still holds the added biomes.
            try { cfg.save(file); } catch (IOException ex) {
                plugin.getLogger().warning("[Exploration] Failed to save auto-filled biome list to exploration.yml: " + ex.getMessage());
            }
        }

        ConfigurationSection lm = root.getConfigurationSection("landmarks");
        boolean landmarksEnabled = true;
        String world = "world";
        int checkTicks = 20;
        double radius = 35.0;
        List<LandmarkDef> landmarks = new ArrayList<>();
        if (lm != null) {
            landmarksEnabled = lm.getBoolean("enabled", true);
            world = lm.getString("world", "world");
            checkTicks = lm.getInt("check_interval_ticks", 20);
            radius = lm.getDouble("discovery_radius_blocks", 35.0);
            // Entries that are not maps, or whose id is missing or empty, are skipped without
            // notice. name defaults to the id and xp defaults to 0.
            List<?> list = lm.getList("list");
            if (list != null) {
                for (Object o : list) {
                    if (!(o instanceof Map)) continue;
                    Map<String, Object> m = (Map<String, Object>) o;
                    String id = String.valueOf(m.getOrDefault("id", ""));
                    if (id.isEmpty()) continue;
                    String name = String.valueOf(m.getOrDefault("name", id));
                    // Missing or non-numeric coordinates become 0. For example, toInt(null) parses
                    // the text null, fails, and returns the default.
                    int x = toInt(m.get("x"), 0);
                    int z = toInt(m.get("z"), 0);
                    long xp = toLong(m.get("xp"), 0L);
                    Object yObj = m.get("y");
                    boolean yAuto = true;
                    int y = 64;
                    // An absent y, or the string AUTO in any letter case, keeps yAuto true with
                    // the placeholder 64. Any other value turns yAuto off, so y: abc gives yAuto
                    // false and y 64 because parsing fails.
                    if (yObj != null && !(yObj instanceof String && ((String) yObj).equalsIgnoreCase("AUTO"))) {
                        yAuto = false; y = toInt(yObj, 64);
                    }
                    landmarks.add(new LandmarkDef(id, name, world, x, y, z, yAuto, xp));
                }
            }
        }

        // Giant Mushroom — Capitator
        ConfigurationSection mush = root.getConfigurationSection("giant_mushroom_capitator");
        boolean gmEnabled = true;
        boolean gmRequireBottomTwo = true;
        int gmMaxBlocks = 384;
        int gmMaxRadius = 8;
        int gmMaxHeight = 32;
        long gmXpPerBlock = 4L;
        // Without this section the capitator stays enabled with a cap of 384 blocks, radius 8,
        // height 32 and 4 XP per block.
        if (mush != null) {
            gmEnabled = mush.getBoolean("enabled", true);
            gmRequireBottomTwo = mush.getBoolean("require_bottom_two_stem_blocks", true);
            gmMaxBlocks = mush.getInt("max_mushroom_blocks", 384);
            gmMaxRadius = mush.getInt("max_radius", 8);
            gmMaxHeight = mush.getInt("max_height", 32);
            gmXpPerBlock = mush.getLong("xp_per_block", 4L);
        }

        return new ExplorationConfig(
            enabled, skillId, displayName, maxLevel, debug,
            msgActionbar, msgLevelupChat,
                ignoreCreative, ignoreSpectator, ignoreFlying, ignoreGliding, ignoreVehicle, requireOnGround, maxSampleDeltaBlocks,
                rlEnabled, maxPerSec,
                travelEnabled, xpPerBlock, sampleIntervalTicks, includeVerticalDistance, minDistanceToCount,
                biomeEnabled, perWorld, autoFillMissing, defaultXp, biomeXp,
                landmarksEnabled, world, checkTicks, radius, landmarks,
            gmEnabled, gmRequireBottomTwo, gmMaxBlocks, gmMaxRadius, gmMaxHeight, gmXpPerBlock
        );
    }

    /**
     * Numbers are truncated rather than rounded, so 70.9 becomes 70. Other objects are parsed from
     * their text. Anything unparseable, including null or a decimal string such as 70.5, returns
     * def.
     */
    private static int toInt(Object o, int def){
        try { return o instanceof Number ? ((Number)o).intValue() : Integer.parseInt(String.valueOf(o)); } catch(Exception e){ return def; }
    }
    /**
     * Same conversion for long values: an xp of 150.8 becomes 150, and a value of lots returns
     * def.
     */
    private static long toLong(Object o, long def){
        try { return o instanceof Number ? ((Number)o).longValue() : Long.parseLong(String.valueOf(o)); } catch(Exception e){ return def; }
    }

    public boolean isEnabled(){ return enabled; }
    public String getSkillId(){ return skillId; }
    public String getDisplayName(){ return displayName; }
    public int getMaxLevel(){ return maxLevel; }
    public boolean isDebug(){ return debug; }
    public boolean isMsgActionbar(){ return msgActionbar; }
    public boolean isMsgLevelupChat(){ return msgLevelupChat; }

    public boolean isIgnoreCreative(){ return ignoreCreative; }
    public boolean isIgnoreSpectator(){ return ignoreSpectator; }
    public boolean isIgnoreFlying(){ return ignoreFlying; }
    public boolean isIgnoreGliding(){ return ignoreGliding; }
    public boolean isIgnoreVehicle(){ return ignoreVehicle; }
    public boolean isRequireOnGround(){ return requireOnGround; }
    public double getMaxSampleDeltaBlocks(){ return maxSampleDeltaBlocks; }
    public boolean isRateLimitEnabled(){ return rateLimitEnabled; }
    public long getMaxXpPerSecond(){ return maxXpPerSecond; }

    public boolean isTravelEnabled(){ return travelEnabled; }
    public double getXpPerBlock(){ return xpPerBlock; }
    public int getSampleIntervalTicks(){ return sampleIntervalTicks; }
    public boolean isIncludeVerticalDistance(){ return includeVerticalDistance; }
    public double getMinDistanceToCount(){ return minDistanceToCount; }

    public boolean isBiomeEnabled(){ return biomeEnabled; }
    public boolean isPerWorld(){ return perWorld; }
    public long getBiomeDefaultXp(){ return biomeDefaultXp; }
    /**
     * Returns the same LinkedHashMap that load built, so a change made through it is seen by every
     * caller.
     */
    public Map<String, Long> getBiomeXp(){ return biomeXp; }

    public boolean isLandmarksEnabled(){ return landmarksEnabled; }
    public String getLandmarksWorld(){ return landmarksWorld; }
    public int getLandmarksCheckTicks(){ return landmarksCheckTicks; }
    public double getLandmarksRadius(){ return landmarksRadius; }
    /**
     * Returns the same ArrayList that load built, in the order the entries appear in the YAML
     * list.
     */
    public List<LandmarkDef> getLandmarks(){ return landmarks; }

    public boolean isGmEnabled(){ return gmEnabled; }
    public boolean isGmRequireBottomTwo(){ return gmRequireBottomTwo; }
    public int getGmMaxBlocks(){ return gmMaxBlocks; }
    public int getGmMaxRadius(){ return gmMaxRadius; }
    public int getGmMaxHeight(){ return gmMaxHeight; }
    public long getGmXpPerBlock(){ return gmXpPerBlock; }
}
