// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(41), WORKBENCH(10), CRAFTING(5), FURNACE(3), BLAST_FURNACE(3), SMOKER(3), SMITHING(4), ANVIL(3);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
