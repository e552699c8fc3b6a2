// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface Campfire extends TileState {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);
}
