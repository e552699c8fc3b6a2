package com.cyvivik.skills.mining.worldgen;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Hands each newly generated chunk to the OreGenManager queue; the registrar's worker drains it.
 */
public final class MiningOrePopulator implements Listener {

    private final OreGenManager manager;

    public MiningOrePopulator(OreGenManager manager) {
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!event.isNewChunk()) return;
        manager.enqueueNewChunk(event.getChunk());
    }
}
