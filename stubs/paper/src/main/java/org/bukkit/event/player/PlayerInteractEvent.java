// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /**
     * The face argument is dropped, while Bukkit keeps it for getBlockFace, and cancelling here
     * only sets a flag rather than denying block and item use.
     */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
        super(who); this.action = action; this.item = item; this.clicked = clicked; this.hand = hand;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clicked; }

    public EquipmentSlot getHand() { return hand; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
