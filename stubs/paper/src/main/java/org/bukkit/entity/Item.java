// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
