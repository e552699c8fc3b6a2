// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityInteractEvent extends CancellableEvent {
    private final Entity entity;
    private final Block block;

    public EntityInteractEvent(Entity entity, Block block) { this.entity = entity; this.block = block; }

    public Entity getEntity() { return entity; }

    public Block getBlock() { return block; }
}
