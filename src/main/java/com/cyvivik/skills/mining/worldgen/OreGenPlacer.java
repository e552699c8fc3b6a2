package com.cyvivik.skills.mining.worldgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;

/**
 * Do-nothing-until-you-call-it chunk painter.
 * Call {@link #placeInChunk(Chunk, Collection, long, int, Logger, boolean)} to paint ores into a chunk.
 */
final class OreGenPlacer {

    private static final int LOCAL_MIN = 1;
    private static final int LOCAL_MAX = 14;

    // Vanilla “any ore” materials we never overwrite
    private static final EnumSet<Material> FORBIDDEN_EXISTING_ORES;

    static {
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        // Add all vanilla *_ORE and a few special cases that might be missed by name
        for (Material m : Material.values()) {
            if (!m.isBlock()) continue;
            String n = m.name();
            if (n.contains("_ORE")) set.add(m);
        }
        // Safety: include some known specials by explicit reference (guarded if absent on old versions)
        try { set.add(Material.ANCIENT_DEBRIS); } catch (Throwable ignored) {}
        try { set.add(Material.NETHER_QUARTZ_ORE); } catch (Throwable ignored) {}
        FORBIDDEN_EXISTING_ORES = set;
    }

    private final Logger logger;

    OreGenPlacer(Logger logger) {
        this.logger = logger;
    }

    /**
     * Paint ores in one chunk, according to provided defs. Never overwrites existing ores.
     * @param chunk chunk to edit
     * @param ores candidate ores
     * @param baseSeed base RNG seed
     * @param globalMaxPlacementsPerChunk safety cap
     * @param log logger for debug
     * @param globalDebug force debug
     * @return number of placed “ore deposits” (not individual blocks)
     */
    int placeInChunk(Chunk chunk,
                     Collection<OreDefinition> ores,
                     long baseSeed,
                     int globalMaxPlacementsPerChunk,
                     Logger log,
                     boolean globalDebug) {
        if (chunk == null || ores == null || ores.isEmpty()) return 0;

        int placedGlobal = 0;
        int cx = chunk.getX();
        int cz = chunk.getZ();

        // deterministic chunk-local RNG
        Random rng = new Random(baseSeed ^ (0x9E3779B97F4A7C15L * cx) ^ (0xC2B2AE3D27D4EB4FL * cz));

        // Iterate over a snapshot to avoid concurrent modification if caller mutates
        List<OreDefinition> defs = new ArrayList<>(ores);

        for (OreDefinition def : defs) {
            if (!def.isEnabled()) continue;
            // Respect Oraxen availability if needed
            if (def.isOraxen() && !OraxenBridge.isAvailable()) continue;

            int placedForOre = 0;
            int attempts = Math.max(0, def.perChunkAttempts);
            for (int att = 0; att < attempts; att++) {
                if (placedGlobal >= globalMaxPlacementsPerChunk) return placedGlobal;
                if (placedForOre >= def.perChunkMaxPlacements) break;

                boolean did = switch (def.algorithm) {
                    case SOLO -> algoSolo(chunk, def, rng, globalDebug || def.debugLogAttempts);
                    case CLUSTER -> algoCluster(chunk, def, rng, globalDebug || def.debugLogAttempts);
                    case VEIN -> algoVein(chunk, def, rng, globalDebug || def.debugLogAttempts);
                };
                if (did) {
                    placedForOre++;
                    placedGlobal++;
                    if (placedGlobal >= globalMaxPlacementsPerChunk) return placedGlobal;
                    if (placedForOre >= def.perChunkMaxPlacements) break;
                }
            }
        }

        return placedGlobal;
    }

    // -------- Algorithms --------

    private boolean algoSolo(Chunk chunk, OreDefinition def, Random rng, boolean debug) {
        int lx = randLocal(rng);
        int lz = randLocal(rng);
        int y = sampleY(chunk.getWorld(), def, rng);
        return tryPlace(chunk, lx, y, lz, def, debug);
    }

    private boolean algoCluster(Chunk chunk, OreDefinition def, Random rng, boolean debug) {
        // cluster center
        int originX = randLocal(rng);
        int originZ = randLocal(rng);
        int originY = sampleY(chunk.getWorld(), def, rng);

        int target = clamp(rng.nextInt(Math.max(1, def.clusterSizeMax - def.clusterSizeMin + 1)) + def.clusterSizeMin, 1, 64);
        int successes = 0;
        int tries = 0;
        while (successes < target && tries < target * 3) { // cap attempts
            tries++;
            int dx = rng.nextInt(def.clusterRadius * 2 + 1) - def.clusterRadius;
            int dz = rng.nextInt(def.clusterRadius * 2 + 1) - def.clusterRadius;
            int dy = rng.nextInt(3) - 1; // small vertical jitter

            int lx = clampLocal(originX + dx);
            int lz = clampLocal(originZ + dz);
            int y = clampY(originY + dy, chunk.getWorld());

            if (tryPlace(chunk, lx, y, lz, def, debug)) successes++;
        }

        return successes > 0;
    }

    private boolean algoVein(Chunk chunk, OreDefinition def, Random rng, boolean debug) {
        // random straight-ish line with width
        int x = randLocal(rng);
        int z = randLocal(rng);
        int y = sampleY(chunk.getWorld(), def, rng);

        int successes = 0;
        int steps = Math.max(1, def.veinLength);
        for (int i = 0; i < steps; i++) {
            // place a small blob at current position
            int blobTries = Math.max(1, def.veinRadius * 2 + 1);
            for (int t = 0; t < blobTries; t++) {
                int dx = rng.nextInt(def.veinRadius * 2 + 1) - def.veinRadius;
                int dz = rng.nextInt(def.veinRadius * 2 + 1) - def.veinRadius;
                int dy = rng.nextInt(3) - 1;

                int lx = clampLocal(x + dx);
                int lz = clampLocal(z + dz);
                int yy = clampY(y + dy, chunk.getWorld());
                if (tryPlace(chunk, lx, yy, lz, def, debug)) successes++;
            }

            // advance one step in a slight random direction
            x = clampLocal(x + (rng.nextBoolean() ? 1 : -1));
            z = clampLocal(z + (rng.nextBoolean() ? 1 : -1));
            y = clampY(y + (rng.nextInt(3) - 1), chunk.getWorld());
        }
        return successes > 0;
    }

    // -------- Placement with safety --------

    private boolean tryPlace(Chunk chunk, int lx, int y, int lz, OreDefinition def, boolean debug) {
        if (!withinSafeLocal(lx, lz)) return false; // don't touch chunk borders

        // Reject positions outside the world height
        World world = chunk.getWorld();
        int minH = world.getMinHeight();
        int maxH = world.getMaxHeight();
        if (y < minH || y >= maxH) return false;

        Block block = chunk.getBlock(lx, y, lz);
        // Biome filter (if configured)
        if (def.biomeFilter != null && def.biomeFilter.enabled) {
            String biomeKey = String.valueOf(block.getBiome()).toLowerCase(Locale.ROOT);
            String biomeNs = "minecraft:" + biomeKey;
            if (!def.biomeFilter.allow.isEmpty()) {
                if (!def.biomeFilter.allow.contains(biomeKey) && !def.biomeFilter.allow.contains(biomeNs)) return false;
            }
            if (!def.biomeFilter.deny.isEmpty()) {
                if (def.biomeFilter.deny.contains(biomeKey) || def.biomeFilter.deny.contains(biomeNs)) return false;
            }
        }

        Material current = block.getType();

        // 1) never overwrite air, non-solid blocks or ANY existing ore
        if (current.isAir()) return false;
        if (!current.isSolid()) return false;
        if (isForbiddenExistingOre(current)) return false;

        // 2) never overwrite blocks with state (containers, spawners, etc.)
        if (block.getState() instanceof TileState) return false;

        // 3) only overwrite listed replaceable materials (e.g., stone/deepslate)
        if (!def.replaceables.contains(current)) return false;

        // We’re good to paint.
        boolean ok = false;
        if (def.isOraxen()) {
            // Oraxen place
            Location loc = block.getLocation();
            ok = OraxenBridge.place(loc, def.oraxenId, logger);
        } else if (def.provider == OreDefinition.Provider.VANILLA && def.vanillaMaterial != null) {
            try {
                block.setType(def.vanillaMaterial, false);
                ok = true;
            } catch (Throwable ignored) { ok = false; }
        }

        if (debug) {
            logger.fine("[Oregen] tryPlace ore=" + def.key + " at local(" + lx + "," + y + "," + lz + ") result=" + ok);
        }
        return ok;
    }

    private int sampleY(World world, OreDefinition def, Random rng) {
        int min = world.getMinHeight();
        int maxEx = world.getMaxHeight();
        return def.height.sampleY(rng, min, maxEx);
    }

    // -------- Utils --------

    private static int randLocal(Random rng) {
        return LOCAL_MIN + rng.nextInt((LOCAL_MAX - LOCAL_MIN) + 1); // stay off edges
    }

    private static boolean withinSafeLocal(int lx, int lz) {
        return lx >= LOCAL_MIN && lx <= LOCAL_MAX && lz >= LOCAL_MIN && lz <= LOCAL_MAX;
    }

    private static int clampLocal(int v) {
        return Math.max(LOCAL_MIN, Math.min(LOCAL_MAX, v));
    }

    private static int clampY(int y, World w) {
        return Math.max(w.getMinHeight(), Math.min(w.getMaxHeight() - 1, y));
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static boolean isForbiddenExistingOre(Material m) {
        return FORBIDDEN_EXISTING_ORES.contains(m);
    }
}
