/*
 * Keeps an in-memory set of placed-block positions for each world name and persists it to a YAML
 * file in the plugin's data folder. Positions are packed into one long by pack and written as
 * base36 strings, one list per world. markPlaced and unmark set a dirty flag, and saveIfDirty
 * clears it after a successful write. load replaces the whole map from disk, and every public
 * method is synchronized on the tracker.
 */
package com.cyvivik.skills.antiabuse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists player-placed block locations.
 *
 * Stored as compact encoded longs, grouped by world name (YAML list of base36 strings).
 */
public final class PlacedBlockTracker {

    private final JavaPlugin plugin;
    private final File file;

    /**
     * Maps world name to packed positions. Every stored set is non-empty, because load keeps only
     * non-empty sets and unmark removes a set once it empties.
     */
    private final Map<String, Set<Long>> data = new HashMap<>();
    private volatile boolean dirty = false;

    public PlacedBlockTracker(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        File dir = plugin.getDataFolder();
        if (!dir.exists()) {
			dir.mkdirs();
		}
        // A null or blank name falls back to placed_blocks.yml.
        this.file = new File(dir, (fileName == null || fileName.isBlank()) ? "placed_blocks.yml" : fileName);
    }

    public synchronized void load() {
        data.clear();
        if (!file.exists()) return;

        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            for (String worldName : cfg.getKeys(false)) {
                List<String> keys = cfg.getStringList(worldName);
                if (keys == null || keys.isEmpty()) continue;

                Set<Long> set = new HashSet<>();
                for (String s : keys) {
                    // An entry that is not a valid base36 long is dropped on its own, and the rest
                    // of that world's list still loads.
                    try {
                        // Keys are stored as base36 strings
                        long v = Long.parseLong(s, 36);
                        set.add(v);
                    } catch (Exception ignored) {
                    }
                }
                if (!set.isEmpty()) {
					data.put(worldName, set);
				}
            }
            dirty = false;
        } catch (Throwable t) {
            // Any failure leaves an empty tracker rather than a partly loaded one.
            plugin.getLogger().warning("PlacedBlockTracker: failed to load; starting empty. " + t.getMessage());
            data.clear();
            dirty = false;
        }
    }

    public synchronized void saveIfDirty() {
        // Rewrites the whole file from the map, not just the changes, and leaves out worlds with
        // empty sets.
        if (!dirty) return;

        FileConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<String, Set<Long>> e : data.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            List<String> list = new ArrayList<>(e.getValue().size());
            for (Long l : e.getValue()) {
                list.add(Long.toString(l, 36));
            }
            cfg.set(e.getKey(), list);
        }

        try {
            cfg.save(file);
            dirty = false;
        } catch (IOException ex) {
            // dirty stays true on failure, so the next call tries the write again.
            plugin.getLogger().warning("PlacedBlockTracker: failed to save: " + ex.getMessage());
        }
    }

    /**
     * Mark placed at current block.
     */
    public synchronized void markPlaced(Block block) {
        if (block == null) return;
        World w = block.getWorld();
        String world = w.getName();
        long key = pack(block.getX(), block.getY(), block.getZ());
        data.computeIfAbsent(world, k -> new HashSet<>()).add(key);
        dirty = true;
    }

    public synchronized boolean isPlaced(Block block) {
        if (block == null) return false;
        World w = block.getWorld();
        Set<Long> set = data.get(w.getName());
        if (set == null || set.isEmpty()) return false;
        long key = pack(block.getX(), block.getY(), block.getZ());
        return set.contains(key);
    }

    public synchronized void unmark(Block block) {
        if (block == null) return;
        World w = block.getWorld();
        Set<Long> set = data.get(w.getName());
        if (set == null || set.isEmpty()) return;
        long key = pack(block.getX(), block.getY(), block.getZ());
        // dirty is set only when a position was actually removed. Dropping an emptied set keeps
        // the non-empty rule that isPlaced relies on.
        if (set.remove(key)) {
			dirty = true;
		}
        if (set.isEmpty()) {
			data.remove(w.getName());
		}
    }

    // Pack x,z (26 bits each), y (12 bits) into a long.
    // Values outside range wrap around through masking.
    public static long pack(int x, int y, int z) {
        // x takes bits 38 to 63, z takes bits 12 to 37 and y takes bits 0 to 11. Example: pack(1,
        // 64, 2) = (1 << 38) | (2 << 12) | 64 = 274877915200. A negative coordinate keeps its low
        // two's-complement bits, so y = -64 becomes 4032. A negative x sets the sign bit, which
        // gives a negative long; radix-36 toString and parseLong still round-trip it with a minus
        // sign.
        long lx = ((long) (x & 0x03FFFFFF)) << 38; // 26 bits
        long lz = ((long) (z & 0x03FFFFFF)) << 12; // 26 bits
        long ly = ((long) (y & 0x00000FFF));       // 12 bits
        return lx | lz | ly;
    }
}
