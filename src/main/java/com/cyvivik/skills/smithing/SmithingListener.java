/*
 * Awards smithing XP when a player crafts an item, takes a result from a smithing table, or takes
 * smelted items from a furnace, blast furnace or smoker. Each Bukkit handler first checks that the
 * feature is on and that the player's game mode passes, then works out XP per item from the
 * config, preferring an Oraxen id over the material. When the gain can only be seen after the
 * click is applied, the handler counts matching items now and again one tick later, and pays for
 * the difference. Every payout goes through award, which applies a per-source minimum interval and
 * a per-second XP cap, then stores the XP and sends messages.
 */
package com.cyvivik.skills.smithing;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class SmithingListener implements Listener {

    private final JavaPlugin plugin;
    private final SmithingConfig config;
    private final SmithingXpManager xp;

    /**
     * Last paid time in epoch milliseconds for each player, kept separately for each source so
     * that award can enforce that source's minimum interval.
     */
    private final Map<UUID, Long> lastCraft = new HashMap<>();  // min interval
    private final Map<UUID, Long> lastSmith = new HashMap<>();
    private final Map<UUID, Long> lastSmelt = new HashMap<>();

    /**
     * Per-player XP budget for the current wall-clock second, used by award when rate limiting is
     * enabled.
     */
    private final Map<UUID, Window> rate = new HashMap<>();  // rate limit

    // Debounce: when Oraxen smelting is enabled and the player clicks an Oraxen item in a
    // furnace result slot, we track a timestamp so we can skip the immediate FurnaceExtractEvent
    // which may also fire for the same take action.
    private final Map<UUID, Long> recentOraxenSmeltClick = new HashMap<>();

    public SmithingListener(JavaPlugin plugin, SmithingConfig config, SmithingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
    }

    /* ------------------------------ Crafting ------------------------------ */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!config.isEnabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!passesMode(player)) return;

        // A craft event without a recipe gives no result to price, so nothing is awarded.
        ItemStack result = event.getRecipe() != null ? event.getRecipe().getResult() : null;
        if (result == null) return;

        long perItemXp = resolveCraftXp(result);
        if (perItemXp <= 0) return;

        // A shift-click can craft many items at once, and the count is only known after the click
        // has been applied. So the inventory and cursor are counted now and again in a task on the
        // next tick. For example, 3 items before and 67 after gives 64 crafted items, so the award
        // is 64 times the per-item XP.
        if (event.isShiftClick()) {
            int before = count(player, result.getType());
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                int after = count(player, result.getType());
                int crafted = Math.max(0, after - before);
                if (crafted > 0) {
                    award(player, SmithingConfig.Source.CRAFT, perItemXp * crafted);
                }
            });
            return; // award after delta known
        } else {
            // A normal click pays for the stack in the result slot when it matches the recipe
            // result. Otherwise it falls back to the recipe's result amount, and never less than
            // 1. For example, a slot holding 4 planks at 2 XP each pays 8.
            int amount = 0;
            ItemStack current = event.getCurrentItem();
            if (current != null && current.getType() == result.getType()) {
                amount = current.getAmount();
            }
            if (amount <= 0) amount = Math.max(1, result.getAmount());
            long award = perItemXp * amount;
            if (award > 0) award(player, SmithingConfig.Source.CRAFT, award);
            return;
        }
    }

    /* --------------------------- Smithing Table --------------------------- */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmithingPickup(InventoryClickEvent event) {
        if (!config.isEnabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!passesMode(player)) return;

        // This handler receives every inventory click, so anything that is not the result slot of
        // a smithing inventory is ignored here.
        if (event.getInventory().getType() != InventoryType.SMITHING) return;
        if (event.getSlotType() != InventoryType.SlotType.RESULT) return;

        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType() == Material.AIR) return;

        long perItemXp = resolveSmithingTableXp(current);
        if (perItemXp <= 0) return;

        // The number taken is measured as the change in matching items across one tick. A click
        // that moves nothing, such as one blocked by a full inventory, gives a difference of 0 and
        // pays nothing.
        int before = count(player, current.getType());
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            int after = count(player, current.getType());
            int taken = Math.max(0, after - before);
            if (taken > 0) {
                award(player, SmithingConfig.Source.SMITHING_TABLE, perItemXp * taken);
            }
        });
    }

    /* ------------------------------ Smelting ------------------------------ */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmelt(FurnaceExtractEvent event) {
        if (!config.isEnabled()) return;
        Player player = event.getPlayer();
        if (player == null || !passesMode(player)) return;
        // If Oraxen support is enabled and this player recently clicked an Oraxen item
        // in a furnace result slot, skip to avoid double counting with the furnace click handler.
        if (config.isOraxenEnabled()) {
            Long ts = recentOraxenSmeltClick.get(player.getUniqueId());
            // A click recorded within the last 250 ms in onFurnaceClick means that click already
            // pays for this take.
            if (ts != null && (System.currentTimeMillis() - ts) < 250) {
                if (config.isDebug()) { try { player.sendMessage("§7[Smithing-Debug] Skipping FurnaceExtractEvent due to recent Oraxen click"); } catch (Throwable ignored) {} }
                return;
            }
        }

        Material type = event.getItemType();
        long per = config.getSmeltingXp(type);
        if (per <= 0) return;

        int amount = Math.max(0, event.getItemAmount());
        if (amount <= 0) return;

        // Apply source multiplier (FURNACE/BLAST_FURNACE/SMOKER)
        Block b = event.getBlock();
        // The multiplier depends on the furnace block type. When there is no block, the plain
        // furnace rate is used.
        double mult = config.getSmeltMultiplier(b != null ? b.getType() : Material.FURNACE);
        // The product is rounded to a whole number. For example, 2 XP per item, 10 items and a
        // multiplier of 1.5 give 30.
        long award = Math.round(per * amount * mult);
        if (award > 0) {
            award(player, SmithingConfig.Source.SMELT, award);
        }
    }

    /**
     * Optional: Oraxen custom items smelting support without requiring the Oraxen API.
     * We listen for InventoryClickEvent in furnace/smoker/blast furnace result slots and
     * detect the custom item id via reflective lookup through Oraxen's item API.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnaceClick(InventoryClickEvent event) {
        if (!config.isEnabled() || !config.isOraxenEnabled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!passesMode(player)) return;

        InventoryType type = event.getInventory().getType();
        // Only the result slots of the three smelting inventories count. Vanilla items are left to
        // onSmelt, because getOraxenId returns null for them.
        if (type != InventoryType.FURNACE && type != InventoryType.BLAST_FURNACE && type != InventoryType.SMOKER) return;
        if (event.getSlotType() != InventoryType.SlotType.RESULT) return;

        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType() == Material.AIR) return;

        String id = getOraxenId(current);
        if (id == null) return; // not an Oraxen item

        Long perItemXp = config.getOraxenSmeltingXp(id);
        if (perItemXp == null || perItemXp <= 0) return;

        // Mark a short debounce window so that a corresponding FurnaceExtractEvent (if it fires)
        // will be ignored to prevent double counting.
        recentOraxenSmeltClick.put(player.getUniqueId(), System.currentTimeMillis());

        // Items are counted by Oraxen id rather than by material, because different custom items
        // can share a base material.
        int before = countTotalByOraxenId(player, id);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            int after = countTotalByOraxenId(player, id);
            int taken = Math.max(0, after - before);
            if (taken <= 0) return;
            // Determine source block material for multiplier; fallback: detect by inventory type
            Material sourceMat = Material.FURNACE;
            try {
                // The inventory holder is read inside the next-tick task. A holder that is not a
                // block state falls back to the material that matches the inventory type.
                Object holder = event.getInventory().getHolder();
                if (holder instanceof BlockState bs) {
                    sourceMat = bs.getType();
                } else if (type == InventoryType.BLAST_FURNACE) {
                    sourceMat = Material.BLAST_FURNACE;
                } else if (type == InventoryType.SMOKER) {
                    sourceMat = Material.SMOKER;
                }
            } catch (Throwable ignored) {}
            double mult = config.getSmeltMultiplier(sourceMat);
            long award = Math.round(perItemXp * taken * mult);
            if (config.isDebug()) {
                try { player.sendMessage("§7[Smithing-Debug] Oraxen smelt id=" + id + ", taken=" + taken + ", mult=" + mult + ", xp=" + award); } catch (Throwable ignored) {}
            }
            if (award > 0) award(player, SmithingConfig.Source.SMELT, award);
        });
    }

    /* --------------------------------- Helpers --------------------------------- */
    private boolean passesMode(Player p) {
        GameMode gm = p.getGameMode();
        if (config.isIgnoreCreative() && gm == GameMode.CREATIVE) return false;
        if (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR) return false;
        return true;
    }

    /**
     * Every handler pays through here. The minimum interval is checked first, then the per-second
     * cap, and only if both pass is XP stored and messages sent.
     */
    private void award(Player player, SmithingConfig.Source src, long amount) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Min-interval
        long min = config.getMinInterval(src);
        var lastMap = switch (src) {
            case CRAFT -> lastCraft;
            case SMITHING_TABLE -> lastSmith;
            case SMELT -> lastSmelt;
        };
        // The timestamp is written only when the interval check passes. It is written before the
        // rate-limit check, so a payout that the cap later drops still restarts the interval.
        if (min > 0) {
            Long last = lastMap.get(id);
            if (last != null && (now - last) < min) return;
            lastMap.put(id, now);
        }

        // Rate-limit
        if (config.isRateLimitEnabled()) {
            // The window is keyed on the epoch second, so a new second, or a first payout, starts
            // a fresh budget of zero.
            long sec = now / 1000L;
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getMaxXpPerSecond());

            // A payout that would go over the cap is dropped in full, not trimmed. For example,
            // with a cap of 100 and 90 already used, a payout of 20 pays nothing.
            if (w.used + amount > max) {
                return;
            }
            w.used += amount;
        }

        // The total before adding is kept so that the levels before and after can be compared
        // using the configured maximum level.
        long before = xp.getTotalXp(id);
        long total = xp.addXp(id, amount);

        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        if (config.isMsgActionbar()) {
            try {
                player.sendActionBar(Component.text("+" + amount + " " + config.getDisplayName() + " XP", NamedTextColor.GREEN));
            } catch (Throwable ignored) {}
        }
        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("§6[Skills] §e" + config.getDisplayName() + " level up: §a" + beforeLvl + " §7→ §a" + afterLvl);
        }
    }

    /**
     * Counts matching stacks in the whole inventory contents plus the cursor, so an item picked up
     * onto the cursor still shows up in the before and after difference.
     */
    private static int count(Player player, Material type) {
        int c = 0;
        for (ItemStack it : player.getInventory().getContents()) {
            if (it != null && it.getType() == type) c += it.getAmount();
        }
        ItemStack cursor = player.getItemOnCursor();
        if (cursor != null && cursor.getType() == type) c += cursor.getAmount();
        return c;
    }

    /** Resolve per-item crafting XP with priority: Oraxen id -> material id fallback. */
    private long resolveCraftXp(ItemStack stack) {
        // An Oraxen id is used only when it has a positive configured value. Otherwise the plain
        // material value is used.
        String id = getOraxenId(stack);
        if (id != null) {
            Long v = config.getOraxenCraftXp(id);
            if (v != null && v > 0) return v;
        }
        return config.getCraftXp(stack.getType());
    }

    /** Resolve per-item smithing-table XP with priority: Oraxen id -> material id fallback. */
    private long resolveSmithingTableXp(ItemStack stack) {
        String id = getOraxenId(stack);
        if (id != null) {
            Long v = config.getOraxenSmithingTableXp(id);
            if (v != null && v > 0) return v;
        }
        return config.getSmithingTableXp(stack.getType());
    }

    /** Try to get Oraxen item id without hard API dependency. Returns null if not available. */
    private String getOraxenId(ItemStack item) {
        // Returns null when Oraxen support is off. The class and method are looked up by name on
        // every call, and any failure, such as the class not being present, also gives null.
        if (!config.isOraxenEnabled() || item == null) return null;
        try {
            // Calls io.th0rgal.oraxen.api.OraxenItems#getIdByItem(ItemStack) through reflection
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            Method m = api.getMethod("getIdByItem", ItemStack.class);
            Object id = m.invoke(null, item);
            // A null id from the call is turned into null rather than the string "null".
            return Objects.toString(id, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Counts the items in the player's inventory and on the cursor whose Oraxen id matches the given id. */
    private int countTotalByOraxenId(Player player, String id) {
        int c = 0;
        PlayerInventory inv = player.getInventory();
        for (ItemStack it : inv.getContents()) {
            if (it == null || it.getType() == Material.AIR) continue;
            String other = getOraxenId(it);
            // Ids are compared without regard to case.
            if (other != null && other.equalsIgnoreCase(id)) c += it.getAmount();
        }
        ItemStack cursor = player.getItemOnCursor();
        if (cursor != null && cursor.getType() != Material.AIR) {
            String other = getOraxenId(cursor);
            if (other != null && other.equalsIgnoreCase(id)) c += cursor.getAmount();
        }
        return c;
    }

    /**
     * Holds one player's rate-limit budget: the epoch second it covers, and how much XP has been
     * paid within that second.
     */
    static final class Window {
        final long sec;
        long used;

        Window(long s, long u) {
            sec = s;
            used = u;
        }
    }
}
