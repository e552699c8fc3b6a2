/*
 * Turns one ore entry from a configuration section into an immutable definition that the ore
 * generator reads. fromConfig parses the provider and algorithm names and clamps the numeric
 * settings to sane minimums. It also resolves the replaceable blocks, the height sampler and the
 * biome filter, then records whether the Oraxen id validated when loaded. The constructor fills in
 * default replaceables and derives requiresOraxen from the provider, so a definition built
 * directly gets the same defaults. The nested BiomeFilter turns allow and deny lists into
 * lowercase, namespace-complete sets.
 */
package com.cyvivik.skills.mining.worldgen;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** Configuration model for a single ore entry. */
public final class OreDefinition {

  /**
   * Decides which of oraxenId and vanillaMaterial fromConfig fills; the other stays null. Names
   * are matched case-insensitively, and any other name makes fromConfig throw.
   */
  public enum Provider {
    ORAXEN,
    VANILLA
  }

  /**
   * Read from "algorithm" with SOLO as the default. The cluster and vein settings are parsed and
   * stored for every ore, whatever algorithm is chosen.
   */
  public enum Algorithm {
    SOLO,
    CLUSTER,
    VEIN
  }

  /**
   * Used whenever the replaceables input is null or empty, or when no listed name is a valid
   * block. Callers receive a clone, so this shared set is never handed out.
   */
  public static final EnumSet<Material> DEFAULT_REPLACEABLES =
      EnumSet.of(
          Material.STONE,
          Material.DEEPSLATE,
          Material.TUFF,
          Material.ANDESITE,
          Material.DIORITE,
          Material.GRANITE);

  // Common
  public final String key; // unique identifier in config
  public final boolean enabled;
  public final Provider provider;
  public final String oraxenId; // when provider=Oraxen
  public final Material vanillaMaterial; // when provider=Vanilla

  // Density controls
  public final int perChunkAttempts;
  /**
   * fromConfig clamps both values to zero or more, and a missing key gives 0.
   */
  public final int perChunkMaxPlacements;

  // Algorithms
  public final Algorithm algorithm;
  /**
   * fromConfig keeps clusterSizeMin at least 1 and clusterSizeMax at least clusterSizeMin; for
   * example, min 5 with max 3 becomes 5 and 5.
   */
  public final int clusterSizeMin;
  public final int clusterSizeMax;
  public final int clusterRadius;
  public final int veinLength;
  public final int veinRadius;

  // Placement rules
  public final EnumSet<Material> replaceables; // null or empty input -> default replaceables
  public final HeightSampler height;
  public final BiomeFilter biomeFilter;

  // Debug
  public final boolean debugLogAttempts;

  // Whether this definition requires Oraxen
  public final boolean requiresOraxen;

  // Validation snapshot from loader
  public final boolean oraxenIdValidAtLoad;

  public OreDefinition(
      String key,
      boolean enabled,
      Provider provider,
      String oraxenId,
      Material vanillaMaterial,
      int perChunkAttempts,
      int perChunkMaxPlacements,
      Algorithm algorithm,
      int clusterSizeMin,
      int clusterSizeMax,
      int clusterRadius,
      int veinLength,
      int veinRadius,
      EnumSet<Material> replaceables,
      HeightSampler height,
      BiomeFilter biomeFilter,
      boolean debugLogAttempts,
      boolean oraxenIdValidAtLoad) {
    this.key = key;
    this.enabled = enabled;
    this.provider = provider;
    this.oraxenId = oraxenId;
    this.vanillaMaterial = vanillaMaterial;
    this.perChunkAttempts = perChunkAttempts;
    this.perChunkMaxPlacements = perChunkMaxPlacements;
    this.algorithm = algorithm;
    this.clusterSizeMin = clusterSizeMin;
    this.clusterSizeMax = clusterSizeMax;
    this.clusterRadius = clusterRadius;
    this.veinLength = veinLength;
    this.veinRadius = veinRadius;
    // A fresh clone gives each definition its own set. A non-empty argument is stored as passed,
    // without a copy.
    this.replaceables =
        (replaceables == null || replaceables.isEmpty())
            ? DEFAULT_REPLACEABLES.clone()
            : replaceables;
    this.height = height;
    this.biomeFilter = biomeFilter;
    this.debugLogAttempts = debugLogAttempts;
    // Derived from provider, so it always agrees with isOraxen().
    this.requiresOraxen = (provider == Provider.ORAXEN);
    this.oraxenIdValidAtLoad = oraxenIdValidAtLoad;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isOraxen() {
    return provider == Provider.ORAXEN;
  }

  /**
   * Returns null only for a null section. Provider.valueOf and Algorithm.valueOf throw
   * IllegalArgumentException for unknown names, and that exception leaves this method.
   */
  public static OreDefinition fromConfig(String key, ConfigurationSection sec) {
    if (sec == null) return null;
    boolean enabled = sec.getBoolean("enabled", true);

    String providerStr =
        String.valueOf(sec.getString("provider", "ORAXEN")).toUpperCase(Locale.ROOT);
    Provider provider = Provider.valueOf(providerStr);

    // When no "oraxen-id" is given, the entry's config key is used as the Oraxen id.
    String oraxenId = provider == Provider.ORAXEN ? sec.getString("oraxen-id", key) : null;
    Material vanillaMat = null;
    if (provider == Provider.VANILLA) {
      // An unknown material name is swallowed and vanillaMaterial stays null, so callers must
      // check it before use.
      try {
        vanillaMat =
            Material.valueOf(Objects.toString(sec.getString("material", "STONE")).toUpperCase(Locale.ROOT));
      } catch (Throwable ignored) {
      }
    }

    int perAttempts = Math.max(0, sec.getInt("per-chunk-attempts", 0));
    int perMax = Math.max(0, sec.getInt("per-chunk-max-placements", 0));

    String algoStr = Objects.toString(sec.getString("algorithm", "SOLO")).toUpperCase(Locale.ROOT);
    Algorithm algorithm = Algorithm.valueOf(algoStr);

    // Vein length has the same floor of 1. Both radii are floored at 0, and each defaults to 1
    // when absent.
    int cMin = Math.max(1, sec.getInt("cluster.size-min", 1));
    int cMax = Math.max(cMin, sec.getInt("cluster.size-max", cMin));
    int cRad = Math.max(0, sec.getInt("cluster.radius", 1));
    int vLen = Math.max(1, sec.getInt("vein.length", 1));
    int vRad = Math.max(0, sec.getInt("vein.radius", 1));

    EnumSet<Material> repl = parseReplaceables(sec.getStringList("replaceables"));
    HeightSampler height = HeightSampler.fromConfig(sec.getConfigurationSection("height"));
    // Accept either 'biomes' or 'biome' for convenience
    org.bukkit.configuration.ConfigurationSection biomeSec =
        sec.contains("biomes") ? sec.getConfigurationSection("biomes") : sec.getConfigurationSection("biome");
    // The "biomes" key wins whenever it is present. A missing section yields a disabled filter.
    BiomeFilter biome = BiomeFilter.fromConfig(biomeSec);

    boolean dbg = sec.getBoolean("debug-log-attempts", false);

    // Snapshot: at load time, validate Oraxen id exists if provider=ORAXEN
    boolean valid = true;
    if (provider == Provider.ORAXEN) {
      // Only Oraxen ores are checked; vanilla ores keep the value true. The result is a load-time
      // snapshot and is not refreshed.
      valid = OraxenBridge.validateId(oraxenId);
    }

    return new OreDefinition(
        key,
        enabled,
        provider,
        oraxenId,
        vanillaMat,
        perAttempts,
        perMax,
        algorithm,
        cMin,
        cMax,
        cRad,
        vLen,
        vRad,
        repl,
        height,
        biome,
        dbg,
        valid);
  }

  /**
   * Names are trimmed and matched case-insensitively. Unknown names and non-block materials are
   * dropped. For example, ["  deepslate", "foo"] gives {DEEPSLATE}, while ["foo"] alone falls back
   * to the defaults.
   */
  private static EnumSet<Material> parseReplaceables(List<String> list) {
    if (list == null || list.isEmpty()) return DEFAULT_REPLACEABLES.clone();
    EnumSet<Material> set = EnumSet.noneOf(Material.class);
    for (String s : list) {
      if (s == null) continue;
      try {
        Material m = Material.valueOf(s.trim().toUpperCase(Locale.ROOT));
        if (m.isBlock()) set.add(m);
      } catch (IllegalArgumentException ignored) {}
    }
    if (set.isEmpty()) return DEFAULT_REPLACEABLES.clone();
    return set;
  }

  /**
   * Biome filter supports namespaced allow/deny lists. Case-insensitive; unprefixed entries are
   * also stored with the minecraft: prefix.
   */
  public static final class BiomeFilter {
    public final boolean enabled;
    public final Set<String> allow; // normalized
    public final Set<String> deny; // normalized

    /**
     * A null set becomes an immutable empty set, so the fields are never null.
     */
    public BiomeFilter(boolean enabled, Set<String> allow, Set<String> deny) {
      this.enabled = enabled;
      this.allow = allow == null ? Collections.emptySet() : allow;
      this.deny = deny == null ? Collections.emptySet() : deny;
    }

    public static BiomeFilter fromConfig(ConfigurationSection sec) {
      // A missing section disables filtering and leaves both lists empty.
      if (sec == null) return new BiomeFilter(false, Collections.emptySet(), Collections.emptySet());
      boolean en = sec.getBoolean("enabled", false);
      Set<String> allow = normalizeList(sec.getStringList("allow"));
      Set<String> deny = normalizeList(sec.getStringList("deny"));
      return new BiomeFilter(en, allow, deny);
    }

    /**
     * Entries are trimmed and lowercased, and blank or null entries are skipped. An entry without
     * a colon is stored twice: " Plains" adds both "plains" and "minecraft:plains", while
     * "mod:foo" is stored as given.
     */
    private static Set<String> normalizeList(List<String> list) {
      if (list == null || list.isEmpty()) return Collections.emptySet();
      Set<String> out = new HashSet<>();
      for (String s : list) {
        if (s == null) continue;
        String k = s.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) continue;
        out.add(k);
        if (!k.contains(":")) out.add("minecraft:" + k);
      }
      return out;
    }
  }
}
