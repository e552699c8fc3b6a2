// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final HumanEntity who;
    private final Inventory inventory;
    private final InventoryType.SlotType slotType;
    private final int slot;
    private final boolean shiftClick;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, InventoryType.SlotType slotType, int slot, boolean shiftClick) {
        this.who = who; this.inventory = inventory; this.slotType = slotType; this.slot = slot; this.shiftClick = shiftClick;
    }

    public HumanEntity getWhoClicked() { return who; }

    /** The top inventory of the view (the table, furnace or crafting grid). */
    public Inventory getInventory() { return inventory; }

    public InventoryType.SlotType getSlotType() { return slotType; }

    public int getSlot() { return slot; }

    public ItemStack getCurrentItem() { return inventory.getItem(slot); }

    public boolean isShiftClick() { return shiftClick; }
}
