/*
 * Grants cooking XP when a player takes output from a furnace, smoker or blast furnace. onExtract
 * drops the event unless the skill is enabled, the game mode is allowed, the item has positive
 * per-item XP and the amount is positive. It then picks a multiplier source from the block type
 * and passes the rounded award to award. award applies a per-player cooldown and a per-second XP
 * cap, adds the XP through CookingXpManager, and compares levels before and after to decide on a
 * level-up message.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Event-driven COOK XP.
 *
 * We award when a furnace/smoker/blast furnace extraction happens (player takes output),
 * so XP is only granted when a player actively extracts.
 */
public final class CookingCookListener implements Listener {

    private final JavaPlugin plugin;
    private final CookingConfig config;
    private final CookingXpManager xp;

    // Anti-spam / rate-limit state.
    private final Map<UUID, Long> lastCook = new HashMap<>();
    /**
     * Maps each player to the wall-clock second their capped XP is counted in; a stale entry is
     * replaced rather than removed.
     */
    private final Map<UUID, Window> rate = new HashMap<>();

    public CookingCookListener(JavaPlugin plugin, CookingConfig config, CookingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other listeners and skips extractions
     * that one of them cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExtract(FurnaceExtractEvent event) {
        if (!config.isEnabled()) return;
        Player player = event.getPlayer();
        if (player == null) return;

        GameMode gm = player.getGameMode();
        if ((config.isIgnoreCreative() && gm == GameMode.CREATIVE) || (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
            return;
        }

        Material itemType = event.getItemType();
        long perItemXp = config.getXpFor(itemType);
        if (perItemXp <= 0) return;

        Block b = event.getBlock();
        // A null block falls back to FURNACE, which ends up on the COOK source below.
        Material bt = (b != null) ? b.getType() : Material.FURNACE;
        // Only SMOKER and BLAST_FURNACE get their own multiplier; every other block type uses
        // COOK.
        CookingConfig.Source src = (bt == Material.SMOKER) ? CookingConfig.Source.SMOKER
                : (bt == Material.BLAST_FURNACE) ? CookingConfig.Source.BLAST
                : CookingConfig.Source.COOK;

        int amount = Math.max(0, event.getItemAmount());
        if (amount <= 0) return;

        // Example: 5 XP per item, 8 items and a 1.5 multiplier give round(60.0) = 60; a small
        // multiplier can round to 0, which the next check drops.
        long award = Math.round(perItemXp * amount * config.getMultiplier(src));
        if (award <= 0) return;

        award(player, award);
    }

    private void award(Player player, long award) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Anti-spam.
        long min = Math.max(0L, config.getMinInterval(CookingConfig.Source.COOK));
        // All three sources share the COOK interval and one lastCook timestamp per player. The
        // timestamp is stored before the rate check, so an award the cap later rejects still
        // restarts the cooldown.
        if (min > 0) {
            Long last = lastCook.get(id);
            if (last != null && (now - last) < min) {
                return;
            }
            lastCook.put(id, now);
        }

        // Per-PLAYER per-second rate limiter.
        if (config.isRateLimitEnabled()) {
            // Example: max 100 with 70 already used this second and an award of 40 gives 110 >
            // 100, so the whole award is dropped, not trimmed.
            long sec = now / 1000L;
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getMaxXpPerSecond());
            if (w.used + award > max) {
                return;
            }
            w.used += award;
        }

        // Reading the total before adding lets the two level lookups detect a crossed level
        // boundary.
        long before = xp.getTotalXp(id);
        long total = xp.addXp(id, award);

        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        if (config.isMsgActionbar()) {
            // Any Throwable from the action bar is swallowed, so the XP already added stands and
            // the level-up check still runs.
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
     * Holds the second index and the XP used in it; used is updated in place by award.
     */
    static final class Window {
        final long sec;
        long used;
        Window(long s, long u) { this.sec = s; this.used = u; }
    }
}
