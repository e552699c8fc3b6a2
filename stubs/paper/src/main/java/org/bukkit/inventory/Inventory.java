// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

import java.util.HashMap;

public interface Inventory {
    InventoryType getType();

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    /** Stacks the items into the inventory; what did not fit is returned by index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    InventoryHolder getHolder();
}
