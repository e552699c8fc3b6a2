// Stand-in for Paper's inventories: slots of item stacks; the player's has a main hand (slot 0) and an off hand.
package stubs.server;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import java.util.HashMap;

public class StubInventory implements Inventory {
    private final InventoryType type;
    private final ItemStack[] slots;
    private final InventoryHolder holder;

    public StubInventory(InventoryType type, InventoryHolder holder) {
        this.type = type;
        this.slots = new ItemStack[type.getDefaultSize()];
        this.holder = holder;
    }

    @Override public InventoryType getType() { return type; }

    @Override public int getSize() { return slots.length; }

    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override public void setItem(int index, ItemStack item) { slots[index] = item; }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item throws NullPointerException here, where Paper throws
            // IllegalArgumentException.
            ItemStack it = items[i].clone();
            for (int s = 0; s < slots.length && it.getAmount() > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(it)) {
                    int move = Math.min(it.getAmount(), it.getMaxStackSize() - slots[s].getAmount());
                    if (move > 0) { slots[s].setAmount(slots[s].getAmount() + move); it.setAmount(it.getAmount() - move); }
                }
            }
            for (int s = 0; s < slots.length && it.getAmount() > 0; s++) {
                if (slots[s] == null || slots[s].getType() == Material.AIR) {
                    int move = Math.min(it.getAmount(), it.getMaxStackSize());
                    ItemStack put = it.clone();
                    put.setAmount(move);
                    slots[s] = put;
                    it.setAmount(it.getAmount() - move);
                }
            }
            if (it.getAmount() > 0) left.put(i, it);
        }
        return left;
    }

    @Override public InventoryHolder getHolder() { return holder; }

    static final class Player extends StubInventory implements PlayerInventory {
        Player(InventoryHolder holder) { super(InventoryType.PLAYER, holder); }

        /**
         * Always slot 0 here, while Paper reads the hotbar slot the player has selected.
         */
        @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }

        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }

        private static ItemStack orAir(ItemStack it) { return it != null ? it : new ItemStack(Material.AIR, 0); }
    }
}
