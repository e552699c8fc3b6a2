/*
 * Records player-placed blocks in a shared PlacedBlockTracker so that skill code can tell them
 * apart from natural ones. Each placement is checked against up to three configs in turn. Forestry
 * marks a block when that material yields XP. Mining marks it when it falls in the configured
 * placed scope or is a matching Oraxen block. Foraging marks it when the material is a key of
 * either of its maps or a giant mushroom block. Forestry and Mining mark only when their ignore-player-placed option is on,
 * and a null config simply skips its branch.
 */
package com.cyvivik.skills.antiabuse;

import com.cyvivik.skills.foraging.ForagingConfig;
import com.cyvivik.skills.forestry.ForestryConfig;
import com.cyvivik.skills.forestry.ForestryListener;
import com.cyvivik.skills.mining.MiningConfig;
import com.cyvivik.skills.mining.worldgen.OraxenBridge;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Marks BlockPlace locations for:
 *  - Forestry blocks that give XP, when configured
 *  - Mining blocks when configured, including Oraxen block IDs
 *  - Foraging blocks, when a foraging config is present
 */
public final class PlacedBlockListener implements Listener {

    private final ForestryConfig forestryConfig;
    private final MiningConfig miningConfig;
    private final PlacedBlockTracker tracker;
   
	private final ForagingConfig foragingConfig;

	/**
	 * Leaves foragingConfig null, so both handlers skip the Foraging branch.
	 */
	public PlacedBlockListener(MiningConfig miningConfig, ForestryConfig forestryConfig, PlacedBlockTracker tracker) {
		this.miningConfig = miningConfig;
		this.forestryConfig = forestryConfig;
		this.tracker = tracker;
		this.foragingConfig = null;
	}


	// Foraging-aware constructor: marks placements for Forestry, Mining, and Foraging
	public PlacedBlockListener(MiningConfig miningConfig, ForestryConfig forestryConfig, ForagingConfig foragingConfig, PlacedBlockTracker tracker) {
		this.miningConfig = miningConfig;
		this.forestryConfig = forestryConfig;
		this.foragingConfig = foragingConfig;
		this.tracker = tracker;
	}

    /**
     * MONITOR with ignoreCancelled runs after the other handlers and only for placements that went
     * through, so a cancelled placement is never marked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Forestry
        if (forestryConfig != null && forestryConfig.isEnabled() && forestryConfig.isAeIgnorePlayerPlaced()) {
            if (forestryConfig.getXpFor(event.getBlock().getType()) > 0L) {
                tracker.markPlaced(event.getBlock());
                // Returning here skips the Mining and Foraging checks, which could only mark the
                // same location again.
                return;
            }
        }
        // Mining
        if (miningConfig != null && miningConfig.isEnabled() && miningConfig.isAeIgnorePlayerPlaced()) {
            Material m = event.getBlock().getType();
            // The Oraxen id lookup runs only when the material test fails.
            if (shouldTrackMiningPlaced(m) || isOraxenMiningBlock(event.getBlock())) {
                tracker.markPlaced(event.getBlock());
            }
        }
		// Foraging
		if (foragingConfig != null && foragingConfig.isEnabled()) {
			Material m = event.getBlock().getType();
			if (foragingConfig.getBlocksMap().containsKey(m) || foragingConfig.getHarvestMap().containsKey(m)
					|| ForestryListener.isMushroomMaterial(m)) {
				tracker.markPlaced(event.getBlock());
			}
		}
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMultiPlace(BlockMultiPlaceEvent event) {
        if (forestryConfig != null && forestryConfig.isEnabled() && forestryConfig.isAeIgnorePlayerPlaced()) {
            // Each replaced state stands for one location of the multi-block placement: its block
            // (now holding the placed type) is what gets tested and marked. Unlike onPlace, no branch
            // returns early, so one location may be marked by several branches.
            event.getReplacedBlockStates().forEach(state -> {
                if (forestryConfig.getXpFor(state.getBlock().getType()) > 0L) {
                    tracker.markPlaced(state.getBlock());
                }
            });
        }
        if (miningConfig != null && miningConfig.isEnabled() && miningConfig.isAeIgnorePlayerPlaced()) {
            event.getReplacedBlockStates().forEach(state -> {
                if (shouldTrackMiningPlaced(state.getBlock().getType()) || isOraxenMiningBlock(state.getBlock())) {
                    tracker.markPlaced(state.getBlock());
                }
            });
        }
		// Foraging
		if (foragingConfig != null && foragingConfig.isEnabled()) {
			event.getReplacedBlockStates().forEach(state -> {
				Material m = state.getBlock().getType();
				if (foragingConfig.getBlocksMap().containsKey(m) || foragingConfig.getHarvestMap().containsKey(m)) {
					tracker.markPlaced(state.getBlock());
				}
			});
		}
    }

    /**
     * With MINEABLE_TAGS, anything tagged as mineable by pickaxe or shovel counts. Any other scope
     * counts only materials with a mining override. A null material never counts.
     */
    private boolean shouldTrackMiningPlaced(Material m) {
        if (m == null) return false;

        MiningConfig.PlacedScope scope = miningConfig.getAePlacedScope();
        if (scope == MiningConfig.PlacedScope.MINEABLE_TAGS) {
            try {
                return Tag.MINEABLE_PICKAXE.isTagged(m) || Tag.MINEABLE_SHOVEL.isTagged(m);
            } catch (Throwable ignored) {
                // Any failure while reading the tags is treated as not trackable, so it does not
                // break the event.
                return false;
            }
        }

        // Any other scope: only blocks with a configured mining override
        return miningConfig.hasOverride(m);
    }

    /**
     * Returns false when Oraxen is not available, when the block has no id or a blank one, or when
     * anything throws. Otherwise the id is lowercased with Locale.ROOT, so the lookup does not
     * depend on the server's default locale.
     */
    private boolean isOraxenMiningBlock(Block block) {
        try {
            if (!OraxenBridge.isAvailable()) return false;
            String id = OraxenBridge.getId(block);
            if (id == null || id.isBlank()) return false;
            String key = id.toLowerCase(Locale.ROOT);
            return miningConfig.hasOraxenBlockId(key);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
