// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;

    public BlockBreakEvent(Block block, Player player) { this.block = block; this.player = player; }

    public Block getBlock() { return block; }

    public Player getPlayer() { return player; }
}
