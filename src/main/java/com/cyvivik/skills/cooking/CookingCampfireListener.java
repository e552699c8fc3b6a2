/*
 * Grants Cooking XP when items leave a campfire's slots around a player's right-click on it. The
 * handler copies the slots at event time and schedules a task for the next tick that copies them
 * again. That task charges XP for every configured item whose count dropped. award then applies
 * the per-player minimum interval and the per-second XP cap, adds the XP, and sends the gain and
 * level-up messages.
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Campfire;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class CookingCampfireListener implements Listener {

    private final JavaPlugin plugin;
    private final CookingConfig config;
    private final CookingXpManager xp;

    /**
     * Holds the time in milliseconds of each player's last campfire award that passed the interval
     * check. This class never removes entries.
     */
    private final Map<UUID, Long> lastCampfire = new HashMap<>();

    // Global rate-limit window (XP per second)
    private final Map<UUID, Window> rate = new HashMap<>();

    public CookingCampfireListener(JavaPlugin plugin, CookingConfig config, CookingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!config.isEnabled()) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        Material t = clicked.getType();
        if (t != Material.CAMPFIRE && t != Material.SOUL_CAMPFIRE) return;

        Player player = event.getPlayer();
        if (player == null) return;

        GameMode gm = player.getGameMode();
        // Creative and spectator players are skipped only when the matching ignore option is set.
        if ((config.isIgnoreCreative() && gm == GameMode.CREATIVE) || (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
            return;
        }

        // Snapshot campfire inventory BEFORE so we can detect items leaving the slots
        BlockState bs = clicked.getState();
        // The first copy must be taken now, because the click's effect on the slots only shows
        // after the event.
        if (!(bs instanceof Campfire campBefore)) return;
        ItemStack[] before = snapshot(campBefore);

        // Check AFTER change
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The scheduled task runs on the next server tick, after the interaction has changed
            // the slots; the earlier copy is captured by the lambda.
            BlockState bs2 = clicked.getState();
            if (!(bs2 instanceof Campfire campAfter)) return;
            ItemStack[] after = snapshot(campAfter);

            int removedTotal = 0;
            long xpTotal = 0L;

            // Identify slots where an item disappeared
            for (int i = 0; i < before.length; i++) {
                // Slots are compared by index. Example: a slot held 3 beef before and 1 after, so
                // removed = 2. With 10 XP per item and a campfire multiplier of 1.5, Math.round(10
                // * 2 * 1.5) adds 30.
                ItemStack b = before[i];
                if (b == null || b.getType() == Material.AIR) continue;
                Material bm = b.getType();
                long perItem = config.getXpFor(bm);
                if (perItem <= 0L) continue;

                int bAmt = b.getAmount();
                ItemStack a = (i < after.length) ? after[i] : null;
                // An empty slot, or one now holding a different material, counts as 0 left, so the
                // whole earlier stack counts as removed. A stack that grew clamps to 0 removed.
                int aAmt = (a == null || a.getType() == Material.AIR) ? 0 : (a.getType() == bm ? a.getAmount() : 0);
                int removed = Math.max(0, bAmt - aAmt);
                if (removed > 0) {
                    removedTotal += removed;
                    xpTotal += Math.round(perItem * removed * config.getMultiplier(CookingConfig.Source.CAMPFIRE));
                }
            }

            if (xpTotal > 0L && removedTotal > 0) {
                award(player, xpTotal);
            }
        });
    }

    /**
     * Copies each slot so later changes to the campfire do not alter the snapshot. An unreadable
     * slot becomes null, which the comparison treats as empty.
     */
    private static ItemStack[] snapshot(Campfire camp) {
        // Fall back to 4 slots if the size lookup fails
        int size = 0;
        try {
            size = camp.getSize();
        } catch (Throwable ignored) {
            size = 4;
        }
        ItemStack[] arr = new ItemStack[size];
        for (int i = 0; i < size; i++) {
            try {
                arr[i] = cloneSafe(camp.getItem(i));
            } catch (Throwable ignored) {
                arr[i] = null;
            }
        }
        return arr;
    }

    private static ItemStack cloneSafe(ItemStack is) {
        if (is == null) return null;
        try {
            return is.clone();
        } catch (Throwable t) {
            // A plain stack of the same type and amount is enough, because the comparison reads
            // only those two.
            return new ItemStack(is.getType(), is.getAmount());
        }
    }

    private void award(Player player, long award) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        long min = Math.max(0L, config.getMinInterval(CookingConfig.Source.CAMPFIRE));
        if (min > 0L) {
            Long last = lastCampfire.get(id);
            if (last != null && (now - last) < min) return;
            // The time is recorded before the rate limit runs, so an award that the rate limit
            // then refuses still starts a new interval.
            lastCampfire.put(id, now);
        }

        // Global rate limit
        if (config.isRateLimitEnabled()) {
            // The window is the current whole second since the epoch. When a new second begins,
            // the player's window is replaced with a fresh zero count.
            long sec = now / 1000L;
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getMaxXpPerSecond());
            // An award that would pass the cap is refused whole, not trimmed. Example: with a cap
            // of 300 and 250 already used, an award of 60 gives 310, so nothing is added.
            if (w.used + award > max) return;
            w.used += award;
        }

        long before = xp.getTotalXp(id);
        long total = xp.addXp(id, award);

        // Both levels are computed against the configured max level, and the chat line is sent
        // only when the level rose.
        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        if (config.isMsgActionbar()) {
            try {
                player.sendActionBar(Component.text("+" + award + " Cooking XP", NamedTextColor.GREEN));
            } catch (Throwable ignored) {}
        }

        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("§6[Skills] §e" + config.getDisplayName() + " level up: §a" + beforeLvl + " §7→ §a" + afterLvl);
        }
    }

    static final class Window {
        final long sec;
        long used;

        Window(long s, long u) {
            this.sec = s;
            this.used = u;
        }
    }
}
