/*
 * Listens to fishing events at monitor priority and turns a successful catch into Fishing XP. Each
 * event passes a fixed chain of gates in order: the enabled flag, game mode, a rod in the main
 * hand, a catch state, open water and the minimum interval. An amount is then picked from config
 * overrides or the fish, treasure, junk or entity defaults, checked against a per-second budget,
 * and handed to FishingXpManager. Two per-player maps carry anti-exploit state between events: the
 * time of the last rewarded catch and the current one-second XP window. The level is computed
 * before and after the award with ProfessionXpCurve so a level-up message can be sent.
 */
package com.cyvivik.skills.fishing;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Award Fishing XP on successful catch.
 * - Treasure materials
 * - Fish by material
 * - CAUGHT_ENTITY with optional overrides
 * - Anti-exploit: mode gate, open-water, min interval, rate-limit
 */
public final class FishingListener implements Listener {

    private final JavaPlugin plugin;
    private final FishingConfig config;
    private final FishingXpManager xp;

    // anti-exploit state
    private final Map<UUID, Long> lastCatch = new HashMap<>();
    /**
     * Both this map and lastCatch are keyed by player UUID and are never pruned here; an
     * out-of-date window is simply replaced when the second changes.
     */
    private final Map<UUID, Window> rate = new HashMap<>();

    // Treasure pool
    private static final Set<Material> TREASURE_MATERIALS = EnumSet.of(
            Material.ENCHANTED_BOOK, Material.BOW, Material.FISHING_ROD,
            Material.NAME_TAG, Material.SADDLE, Material.NAUTILUS_SHELL,
            Material.NETHERITE_INGOT
    );

    // Fish pool (caught fish arrive inside an item entity)
    private static final Set<Material> FISH_MATERIALS = EnumSet.of(
            Material.COD, Material.SALMON, Material.TROPICAL_FISH, Material.PUFFERFISH
    );

    public FishingListener(JavaPlugin plugin, FishingConfig config, FishingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
    }

    /**
     * MONITOR with ignoreCancelled runs after the other handlers and only for events that stayed
     * uncancelled, so XP follows the final outcome; the event is only read, never changed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // A disabled skill returns before any per-player state is read or written.
        if (!config.isEnabled()) return;

        Player player = event.getPlayer();

        // Mode gate
        GameMode gm = player.getGameMode();
        // Each mode is skipped only when its own flag is set; survival and adventure always pass.
        if ((config.isIgnoreCreative() && gm == GameMode.CREATIVE)
                || (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
            return;
        }

        // Require rod?
        if (config.isRequireRod()) {
            PlayerInventory inv = player.getInventory();
            ItemStack hand = inv.getItemInMainHand();
            // Only the main hand is checked, so a rod held in the off hand fails this gate when
            // the flag is on.
            if (hand == null || hand.getType() != Material.FISHING_ROD) {
                return;
            }
        }

        // Only success states
        PlayerFishEvent.State state = event.getState();
        // Every other fishing state returns here, so only the two catch states can earn XP.
        if (state != PlayerFishEvent.State.CAUGHT_FISH && state != PlayerFishEvent.State.CAUGHT_ENTITY) {
            return;
        }

        // Open water check, looked up reflectively on the hook
        if (config.isOpenWaterRequired()) {
            try {
                Object hook = event.getHook();
                // The method is looked up by name at runtime. If it is absent or the call throws,
                // the catch below lets the event through, and only a returned Boolean false blocks
                // XP.
                Method m = hook.getClass().getMethod("isInOpenWater");
                Object res = m.invoke(hook);
                if (res instanceof Boolean b && !b) {
                    return; // not open water -> no XP
                }
            } catch (Throwable ignored) {
                // Lookup or call failed; treat as passing.
            }
        }

        // Anti-exploit: minimum interval
        long now = System.currentTimeMillis();
        // A value of 0 or less turns this gate off. Example: minInterval 500, last rewarded catch
        // at 10,000, now 10,400 gives 400 < 500, so no XP. lastCatch is written only after an
        // award, so rejected catches do not restart the interval.
        long minInterval = config.getMinCatchIntervalMs();
        if (minInterval > 0) {
            Long last = lastCatch.get(player.getUniqueId());
            if (last != null && now - last < minInterval) return;
        }

        // Calculate XP
        long award = 0L;
        if (state == PlayerFishEvent.State.CAUGHT_FISH) {
            Entity caught = event.getCaught();
            // A CAUGHT_FISH event whose caught entity is not a dropped item earns nothing.
            if (!(caught instanceof Item item)) return; // defensive
            ItemStack stack = item.getItemStack();
            if (stack == null) return;
            Material mat = stack.getType();

            // Override by material takes precedence
            long override = config.getOverrideFor(mat);
            // Precedence is a positive override first, then the fish set, then the treasure set,
            // else the junk default. Example: COD with no override gets getDefaultFish, and a
            // material in neither set gets getDefaultJunk.
            if (override > 0) {
                award = override;
            } else if (FISH_MATERIALS.contains(mat)) {
                award = config.getDefaultFish();
            } else if (TREASURE_MATERIALS.contains(mat)) {
                award = config.getDefaultTreasure();
            } else {
                award = config.getDefaultJunk();
            }
        } else if (state == PlayerFishEvent.State.CAUGHT_ENTITY) {
            Entity caught = event.getCaught();
            if (caught == null) return;
            // Optional override by entity type if configured
            long override = config.getOverrideFor(caught.getType());
            // Entity catches look up an override by entity type; a non-positive override falls
            // back to the single entity default.
            award = override > 0 ? override : config.getDefaultEntity();
        }

        // A zero or negative amount from any branch ends here, before the rate window or lastCatch
        // are touched.
        if (award <= 0) return;

        // Rate-limit per second
        if (config.isRateLimitEnabled()) {
            // The window is the whole epoch second. Example with max 300: used 250 in second 12
            // and an award of 60 gives 310 > 300, so it is rejected and used stays 250. A new
            // second starts at 0, and a single award larger than max is always rejected.
            long sec = now / 1000L;
            UUID id = player.getUniqueId();
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = config.getMaxXpPerSecond();
            if (w.used + award > max) {
                return;
            }
            // The budget is consumed only by awards that go through.
            w.used += award;
        }

        // Award XP
        long before = xp.getTotalXp(player.getUniqueId());
        // The total is read before adding so the level comparison below sees the value prior to
        // this award; addXp returns the new total.
        long total = xp.addXp(player, award);
        // The interval timer starts only on a rewarded catch.
        lastCatch.put(player.getUniqueId(), now);

        // Both levels are capped at the configured maximum, so a player already at the cap gets no
        // level-up message.
        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl  = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        // Messages
        if (config.isMsgActionbar()) {
            // Any exception from sending the gain notice is swallowed, so the XP already added
            // stands.
            try {
                player.sendActionBar(Component.text("+" + award + " Fishing XP", NamedTextColor.GREEN));
            } catch (Throwable ignored) {}
        }
        // A jump of several levels from one award sends a single message showing both levels.
        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("§6[Skills] §eFishing level up: §a" + beforeLvl + " §7→ §a" + afterLvl);
        }
    }

    // Simple per-second window
    static final class Window {
        /**
         * sec is the epoch second this window covers; used is the XP already awarded within it.
         */
        final long sec;
        long used;

        Window(long sec, long used) {
            this.sec = sec;
            this.used = used;
        }
    }
}
