// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * This stub extends plain Event and carries no experience amount, while Bukkit's class is a block
 * experience event.
 */
public class FurnaceExtractEvent extends Event {
    private final Player player;
    private final Block block;
    private final Material itemType;
    private final int itemAmount;

    public FurnaceExtractEvent(Player player, Block block, Material itemType, int itemAmount) {
        this.player = player; this.block = block; this.itemType = itemType; this.itemAmount = itemAmount;
    }

    public Player getPlayer() { return player; }

    public Block getBlock() { return block; }

    public Material getItemType() { return itemType; }

    public int getItemAmount() { return itemAmount; }
}
