// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block block;
    private final Player player;
    private final EquipmentSlot hand;

    /**
     * The replaced block state and the item in hand are dropped, while Bukkit keeps both and
     * returns them from getters.
     */
    public BlockPlaceEvent(Block block, BlockState replaced, ItemStack itemInHand, Player player, EquipmentSlot hand) {
        this.block = block; this.player = player; this.hand = hand;
    }

    public Block getBlock() { return block; }

    public Player getPlayer() { return player; }

    public EquipmentSlot getHand() { return hand; }
}
