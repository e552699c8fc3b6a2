/*
 * Grants cooking XP for crafted items whose result material has positive configured XP. A normal
 * click awards at once, using the clicked stack's amount or else the recipe result amount. A
 * shift-click counts that material in the player's inventory, schedules a task for the next tick,
 * counts again and awards the difference. award works like the furnace listener's but keeps its
 * own UUID-keyed cooldown and rate maps and reads the CRAFT interval.
 */
package com.cyvivik.skills.cooking;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Event-driven CRAFT XP for cooking-related items.
 *
 * Handles shift-click crafting by diffing inventory before/after on the next tick.
 */
public final class CookingCraftListener implements Listener {

    private final JavaPlugin plugin;
    private final CookingConfig config;
    private final CookingXpManager xp;

    private final Map<UUID, Long> lastCraft = new HashMap<>();
    private final Map<UUID, Window> rate = new HashMap<>();

    public CookingCraftListener(JavaPlugin plugin, CookingConfig config, CookingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!config.isEnabled()) return;
        // The pattern match binds player; clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        GameMode gm = player.getGameMode();
        if ((config.isIgnoreCreative() && gm == GameMode.CREATIVE) || (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
            return;
        }

        // The recipe result, not the clicked slot, decides the material and the per-item XP.
        ItemStack result = (event.getRecipe() != null) ? event.getRecipe().getResult() : null;
        if (result == null) return;

        Material type = result.getType();
        long perItemXp = config.getXpFor(type);
        if (perItemXp <= 0) return;

        // mult is read now and captured, so the delayed shift-click task uses the multiplier from
        // click time.
        double mult = config.getMultiplier(CookingConfig.Source.CRAFT);

        if (event.isShiftClick()) {
            // This count is taken while the event is handled, before the shift-click moves items.
            // The task scheduled with runTask counts again on the next tick.
            int before = countMaterial(player.getInventory(), type);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                int after = countMaterial(player.getInventory(), type);
                // Example: 3 bread before and 27 after gives 24 crafted; a zero or negative
                // difference awards nothing.
                int crafted = Math.max(0, after - before);
                if (crafted <= 0) return;
                long award = Math.round(perItemXp * crafted * mult);
                if (award <= 0) return;
                award(player, award);
            });
            return;
        }

        // Normal click: use the clicked item amount if available; otherwise the recipe result amount.
        int amount = 0;
        ItemStack current = event.getCurrentItem();
        // The clicked item is used only when it is the same material; otherwise the fallback uses
        // the recipe amount, at least 1.
        if (current != null && current.getType() == type) amount = current.getAmount();
        if (amount <= 0) amount = Math.max(1, result.getAmount());

        // Example: 2 XP per item, 4 items and multiplier 1.0 give 8.
        long award = Math.round(perItemXp * amount * mult);
        if (award <= 0) return;
        award(player, award);
    }

    private void award(Player player, long award) {
        // A non-positive award returns before it can touch the cooldown or the rate window.
        if (award <= 0) return;
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        // The CRAFT interval and the lastCraft map are separate from the furnace cooldown. The
        // timestamp is recorded before the cap check, so a capped award still restarts the
        // cooldown.
        long min = Math.max(0L, config.getMinInterval(CookingConfig.Source.CRAFT));
        if (min > 0) {
            Long last = lastCraft.get(id);
            if (last != null && (now - last) < min) return;
            lastCraft.put(id, now);
        }

        if (config.isRateLimitEnabled()) {
            long sec = now / 1000L;
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getMaxXpPerSecond());
            // An award that would pass the per-second cap is dropped whole; used is only raised
            // when it fits.
            if (w.used + award > max) return;
            w.used += award;
        }

        long before = xp.getTotalXp(id);
        long total = xp.addXp(id, award);

        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        if (config.isMsgActionbar()) {
            try {
                player.sendActionBar(Component.text("+" + award + " Cooking XP", NamedTextColor.GREEN));
            } catch (Throwable ignored) {
            }
        }

        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("\u00A76[Skills] \u00A7e" + config.getDisplayName() + " level up: \u00A7a" + beforeLvl + " \u00A77\u2192 \u00A7a" + afterLvl);
        }
    }

    /**
     * Sums the amounts of every stack of exactly this material in getContents, skipping empty
     * slots; item meta is not compared.
     */
    private static int countMaterial(PlayerInventory inv, Material type) {
        int c = 0;
        for (ItemStack it : inv.getContents()) {
            if (it == null) continue;
            if (it.getType() == type) c += it.getAmount();
        }
        return c;
    }

    /**
     * Holds the second index and the XP counted in it for one player.
     */
    static final class Window {
        final long sec;
        long used;
        Window(long s, long u) { this.sec = s; this.used = u; }
    }
}
