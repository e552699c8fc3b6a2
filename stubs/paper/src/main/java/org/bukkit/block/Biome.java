// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

public enum Biome implements Keyed {
    /**
     * Fewer biomes than the game; the registry built from it lacks the rest.
     */
    PLAINS, SUNFLOWER_PLAINS, FOREST, FLOWER_FOREST, BIRCH_FOREST, DARK_FOREST, TAIGA, SNOWY_TAIGA, SNOWY_PLAINS,
    DESERT, SAVANNA, JUNGLE, BADLANDS, SWAMP, MANGROVE_SWAMP, MEADOW, CHERRY_GROVE, BEACH, RIVER, OCEAN, DEEP_OCEAN,
    MUSHROOM_FIELDS, WINDSWEPT_HILLS, STONY_PEAKS, JAGGED_PEAKS, DRIPSTONE_CAVES, LUSH_CAVES, DEEP_DARK,
    NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST, SOUL_SAND_VALLEY, BASALT_DELTAS, THE_END;

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
