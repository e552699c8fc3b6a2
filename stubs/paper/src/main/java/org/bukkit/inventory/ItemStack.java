// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

import java.util.EnumMap;
import java.util.Map;

public class ItemStack implements Cloneable, PersistentDataHolder {
    private Material type;
    private int amount;
    private Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Only edible, block and _INGOT materials give 64 here and all else 1, unlike Paper, which
     * uses the material's own limit (64 for a stick, 16 for an ender pearl).
     */
    public int getMaxStackSize() { return type.isEdible() || type.isBlock() || type.name().endsWith("_INGOT") ? 64 : 1; }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public void addUnsafeEnchantment(Enchantment ench, int level) { enchantments.put(ench, level); }

    public boolean containsEnchantment(Enchantment ench) { return enchantments.containsKey(ench); }

    public int getEnchantmentLevel(Enchantment ench) { return enchantments.getOrDefault(ench, 0); }

    /** Items keep custom data (as Oraxen's ids) in a container, as their meta would. */
    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * Persistent data is not compared here, unlike Paper, where it is part of the meta compared.
     */
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && o.enchantments.equals(enchantments); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.enchantments = new EnumMap<>(Enchantment.class);
            c.enchantments.putAll(enchantments);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
