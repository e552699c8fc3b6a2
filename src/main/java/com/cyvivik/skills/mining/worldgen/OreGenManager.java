/*
 * Loads the oregen settings and ore definitions from oregen_system.yml, then runs a throttled work
 * queue of chunks that need ore placement. Callers add chunks with enqueueNewChunk and call
 * drainOnce repeatedly with a rising run counter. drainOnce takes ready chunks under both a
 * per-call chunk limit and a millisecond budget. It hands each loaded chunk to OreGenPlacer with
 * every enabled ore, and retries unloaded chunks after a cooldown up to a retry cap. The FIFO
 * queue, the membership set, the retry counts and the cooldowns describe the same pending chunks,
 * and drop() and stop() clear them together under the manager's lock.
 */
package com.cyvivik.skills.mining.worldgen;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Orchestrates resource queueing and light-touch placement for the separate oregen system.
 */
public final class OreGenManager {

  private final JavaPlugin plugin;
  private final Logger logger;
  private final boolean enabled;
  private final boolean debug;
  private final long seed;
  private final int globalMaxPlacementsPerChunk;
  private final int maxQueuedChunks;
  private final int maxChunksPerTick;
  private final int workerIntervalTicks;
  private final int maxMillisPerTick;
  private final int requeueDelayTicks;
  private final int maxNotLoadedRetries;
  /**
   * An empty set means every world is allowed (see isWorldAllowed).
   */
  private final Set<String> worldNames; // lowercase
  private final Map<String, OreDefinition> ores; // by key

  /**
   * The queue gives the processing order. queued is the dedup and capacity set, and a key stays in
   * it from enqueue until drop(), including while drainOnce is handling it.
   */
  private final Queue<ChunkKey> queue = new ConcurrentLinkedQueue<>();
  private final Set<ChunkKey> queued = new HashSet<>();
  /**
   * Per-chunk count of times the chunk was found unloaded; cleared whenever the key is dropped.
   */
  private final Map<ChunkKey, Integer> retries = new HashMap<>();
  /**
   * The runIndex value before which a requeued chunk is skipped by pollReady.
   */
  private final Map<ChunkKey, Long> cooldownUntilRun = new HashMap<>();

  private final OreGenPlacer placer;

  private OreGenManager(
      JavaPlugin plugin,
      boolean enabled,
      boolean debug,
      long seed,
      int globalMaxPlacementsPerChunk,
      int maxQueuedChunks,
      int maxChunksPerTick,
      int workerIntervalTicks,
      int maxMillisPerTick,
      int requeueDelayTicks,
      int maxNotLoadedRetries,
      Set<String> worldNames,
      Map<String, OreDefinition> ores) {
    this.plugin = plugin;
    this.logger = plugin.getLogger();
    this.enabled = enabled;
    this.debug = debug;
    this.seed = seed;
    this.globalMaxPlacementsPerChunk = globalMaxPlacementsPerChunk;
    this.maxQueuedChunks = maxQueuedChunks;
    this.maxChunksPerTick = maxChunksPerTick;
    this.workerIntervalTicks = workerIntervalTicks;
    this.maxMillisPerTick = maxMillisPerTick;
    this.requeueDelayTicks = requeueDelayTicks;
    this.maxNotLoadedRetries = maxNotLoadedRetries;
    this.worldNames = worldNames;
    this.ores = ores;
    this.placer = new OreGenPlacer(logger);
  }

  /**
   * Returns null when the file is missing, when it has no "oregen" section, or when anything
   * throws during loading. A manager is still built when enabled is false, but its enqueue and
   * drain methods then do nothing.
   */
  public static OreGenManager loadFromResource(JavaPlugin plugin) {
    // Only load a separate Oregen config from the data folder if present.
    // If not present, return null.
    try {
      File file = new File(plugin.getDataFolder(), "oregen_system.yml");
      if (!file.exists()) {
        return null;
      }
      YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
      ConfigurationSection root = yaml.getConfigurationSection("oregen");
      if (root == null) return null;

      boolean enabled = root.getBoolean("enabled", true);
      boolean debug = root.getBoolean("debug", false);
      long seed = root.getLong("seed", 884217L);
      // Each setting is clamped to its minimum; for example, a configured max-chunks-per-tick of 0
      // becomes 1.
      int globalMax = Math.max(0, root.getInt("global-max-placements-per-chunk", 32));
      int maxQueue = Math.max(1, root.getInt("max-queued-chunks", 10000));
      int maxPerTick = Math.max(1, root.getInt("max-chunks-per-tick", 1));
      int interval = Math.max(1, root.getInt("worker-interval-ticks", 3));
      int maxMs = Math.max(1, root.getInt("max-millis-per-tick", 2));
      int requeueDelay = Math.max(1, root.getInt("requeue-delay-ticks", 2));
      int maxRetries = Math.max(0, root.getInt("max-not-loaded-retries", 10));

      // World names are trimmed and lowercased so they match the lowercase lookup in
      // isWorldAllowed. Blank entries are ignored.
      Set<String> worlds = new HashSet<>();
      for (String s : root.getStringList("worlds")) {
        if (s != null && !s.isBlank()) worlds.add(s.trim().toLowerCase(Locale.ROOT));
      }

      // A LinkedHashMap keeps config order, which is the order in which the ores reach the placer.
      Map<String, OreDefinition> ores = new LinkedHashMap<>();
      ConfigurationSection oresSec = root.getConfigurationSection("ores");
      if (oresSec != null) {
        for (String k : oresSec.getKeys(false)) {
          OreDefinition od = OreDefinition.fromConfig(k, oresSec.getConfigurationSection(k));
          if (od == null) continue;
          if (!od.isEnabled()) continue;
          // Disabled ores and vanilla ores whose material did not resolve never enter the map.
          // Oraxen ores are kept even when their id failed validation.
          if (od.provider == OreDefinition.Provider.VANILLA && od.vanillaMaterial == null) {
            plugin.getLogger().warning("[Oregen] Unknown material for ore '" + k + "'; ore skipped.");
            continue;
          }
          if (od.isOraxen() && !OraxenBridge.isAvailable()) {
            // Oraxen ores are kept even while Oraxen is not available.
          }
          ores.put(k, od);
        }
      }

      OreGenManager mgr =
          new OreGenManager(
              plugin,
              enabled,
              debug,
              seed,
              globalMax,
              maxQueue,
              maxPerTick,
              interval,
              maxMs,
              requeueDelay,
              maxRetries,
              worlds,
              ores);

      if (enabled) {
        plugin
            .getLogger()
            .info(
                "[Oregen] enabled=true, ores="
                    + ores.size()
                    + ", worlds="
                    + (worlds.isEmpty() ? "ALL" : worlds)
                    + ", oraxenPresent="
                    + OraxenBridge.isAvailable());
        // Ids that failed validation are reported only when Oraxen is present.
        if (OraxenBridge.isAvailable()) {
          for (OreDefinition od : ores.values()) {
            if (od.isOraxen() && !od.oraxenIdValidAtLoad) {
              plugin
                  .getLogger()
                  .warning(
                      "[Oregen] Oraxen id did not validate at startup for ore '"
                          + od.key
                          + "': '"
                          + od.oraxenId
                          + "' \u2014 will retry during runtime.");
            }
          }
        }
      }
      return mgr;
    } catch (Throwable t) {
      plugin.getLogger().warning("[Oregen] Failed to load oregen_system.yml: " + t.getMessage());
      return null;
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getWorkerIntervalTicks() {
    return workerIntervalTicks;
  }

  public boolean isWorldAllowed(World w) {
    if (w == null) return false;
    if (worldNames == null || worldNames.isEmpty()) return true;
    return worldNames.contains(w.getName().toLowerCase(Locale.ROOT));
  }

  /**
   * Chunks in disallowed worlds, and all chunks while disabled, are ignored.
   */
  public void enqueueNewChunk(Chunk chunk) {
    if (!enabled || chunk == null) return;
    World w = chunk.getWorld();
    if (!isWorldAllowed(w)) return;
    ChunkKey key = new ChunkKey(w.getUID(), chunk.getX(), chunk.getZ());
    synchronized (this) {
      // At capacity the head of the queue is evicted to make room. pollReady does not remove keys
      // from queued, so a chunk being handled still counts toward the limit.
      if (queued.size() >= maxQueuedChunks) {
        // Drop oldest by polling one from queue (approximate back-pressure)
        ChunkKey oldest = queue.poll();
        if (oldest != null) {
          queued.remove(oldest);
          retries.remove(oldest);
          cooldownUntilRun.remove(oldest);
        }
      }
      // A chunk already pending is not queued a second time.
      if (queued.add(key)) {
        queue.offer(key);
      }
    }
  }

  /**
   * The loop stops at maxChunksPerTick processed chunks, when the time budget is used up, or when
   * no queued chunk is ready. Requeued and dropped chunks do not count as processed.
   */
  public void drainOnce(long runIndex) {
    if (!enabled) return;
    long start = System.nanoTime();
    int processed = 0;

    while (processed < maxChunksPerTick) {
      long elapsedNs = System.nanoTime() - start;
      long elapsedMs = elapsedNs / 1_000_000L;
      // The budget is checked only before a chunk is taken, so one placement can run past it. With
      // the default of 2 ms, a third chunk is not started once 2 ms have passed.
      if (elapsedMs >= maxMillisPerTick) break;

      ChunkKey key = pollReady(runIndex);
      if (key == null) break; // either empty or all in cooldown
      World world = Bukkit.getWorld(key.worldId);
      // A world that is no longer loaded drops the chunk and clears its retry state.
      if (world == null) {
        drop(key);
        continue;
      }

      if (!world.isChunkLoaded(key.cx, key.cz)) {
        // Requeue with cooldown; count retries
        int r = retries.getOrDefault(key, 0) + 1;
        if (r > maxNotLoadedRetries) {
          if (debug) logger.fine("[Oregen] Dropping chunk " + key + " after max retries");
          drop(key);
        } else {
          retries.put(key, r);
          // A call with runIndex 100 and a delay of 2 makes the chunk ready from run 102 onward.
          cooldownUntilRun.put(key, runIndex + Math.max(1, requeueDelayTicks));
          synchronized (this) {
            // Push back at tail to avoid head-of-line blocking
            if (queued.add(key)) queue.offer(key);
            else queue.offer(key); // ensure presence
          }
        }
        continue;
      }

      Chunk chunk = world.getChunkAt(key.cx, key.cz);
      int placed =
          placer.placeInChunk(
              chunk, ores.values(), seed, globalMaxPlacementsPerChunk, logger, debug);
      if (debug && placed > 0) {
        logger.fine("[Oregen] Placed " + placed + " blocks in chunk " + key);
      }

      // The chunk is dropped after placement, whatever was placed, so it can be enqueued again
      // later.
      drop(key);
      processed++;
    }
  }

  /**
   * Walks at most the current queue length, rotating chunks that are still cooling down to the
   * tail. When every chunk is waiting it returns null instead of looping forever.
   */
  private ChunkKey pollReady(long runIndex) {
    int size = queue.size();
    for (int i = 0; i < size; i++) {
      ChunkKey k = queue.poll();
      if (k == null) return null;
      Long until = cooldownUntilRun.get(k);
      // A key with no cooldown entry is ready at once.
      if (until == null || runIndex >= until) {
        return k; // not dropping from 'queued'; will drop after handling
      } else {
        // not ready, requeue at tail
        queue.offer(k);
      }
    }
    return null;
  }

  /**
   * Removes only the bookkeeping state; the key has already been taken from the queue by pollReady
   * or by eviction.
   */
  private void drop(ChunkKey key) {
    synchronized (this) {
      queued.remove(key);
      retries.remove(key);
      cooldownUntilRun.remove(key);
    }
  }

  /**
   * Discards all pending chunks and their retry and cooldown state under the same lock used by
   * enqueue and drop.
   */
  public void stop(JavaPlugin plugin) {
    // Clears all pending chunks and their retry state
    synchronized (this) {
      queue.clear();
      queued.clear();
      retries.clear();
      cooldownUntilRun.clear();
    }
  }

  /**
   * The same seed and chunk coordinates always give the same Random sequence. Different
   * coordinates are combined into the seed by multiplication with fixed constants and XOR.
   */
  Random newChunkRandom(int cx, int cz) {
    long mixed = seed ^ (0x9E3779B97F4A7C15L * cx) ^ (0xC2B2AE3D27D4EB4FL * cz);
    return new Random(mixed);
  }

  // Small immutable chunk key
  static final class ChunkKey {
    final UUID worldId;
    final int cx;
    final int cz;

    ChunkKey(UUID worldId, int cx, int cz) {
      this.worldId = worldId;
      this.cx = cx;
      this.cz = cz;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ChunkKey)) return false;
      ChunkKey k = (ChunkKey) o;
      // The world UUID is compared too, so the same coordinates in two worlds are separate keys.
      return cx == k.cx && cz == k.cz && Objects.equals(worldId, k.worldId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(worldId, cx, cz);
    }

    @Override
    public String toString() {
      return worldId + "[" + cx + "," + cz + "]";
    }
  }
}
