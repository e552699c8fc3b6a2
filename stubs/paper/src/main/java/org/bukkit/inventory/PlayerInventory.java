// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
