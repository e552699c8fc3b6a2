// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, HumanEntity who, Inventory inventory, boolean shiftClick) {
        super(who, inventory, InventoryType.SlotType.RESULT, 0, shiftClick);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
