/*
 * Awards Foraging XP for breaking a block listed in the block table and for right-clicking a ripe
 * berry bush or cave vine listed in the harvest table. Both handlers run the enabled flag, the
 * game-mode gate, a positive XP lookup from ForagingConfig, a PlacedBlockTracker check and a
 * per-action cooldown, in slightly different orders. They then share award, which enforces the
 * per-second XP budget and writes through ForagingXpManager. Break and harvest cooldowns live in
 * separate per-player maps, while the single rate map makes both actions draw from one per-second
 * budget.
 */
package com.cyvivik.skills.foraging;

import com.cyvivik.skills.antiabuse.PlacedBlockTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public final class ForagingListener implements Listener {

    private final JavaPlugin plugin;
    private final ForagingConfig config;
    private final ForagingXpManager xp;
    private final PlacedBlockTracker placed;

    // anti-exploit state
    private final Map<UUID, Long> lastBreak = new HashMap<>();
    /**
     * Separate time maps mean a block break never starts the harvest cooldown, or the reverse.
     */
    private final Map<UUID, Long> lastHarvest = new HashMap<>();
    private final Map<UUID, Window> rate = new HashMap<>();

    /**
     * placed may be null, in which case both handlers skip the placed-block checks.
     */
    public ForagingListener(JavaPlugin plugin, ForagingConfig config, ForagingXpManager xp,
                            PlacedBlockTracker placed) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
        this.placed = placed;
    }

    // XP for breaking listed blocks
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!config.isEnabled()) return;
        Player player = event.getPlayer();
        if (!passesModeGate(player)) return;

        Block block = event.getBlock();
        // Anti-abuse: player-placed blocks give no XP.
        if (placed != null && placed.isPlaced(block)) {
            // Clear the placed mark and skip.
            placed.unmark(block);
            return;
        }

        // Player-placed blocks return before the XP lookup, and their mark is cleared because this
        // uncancelled break removes the block.
        Material type = block.getType();
        long per = config.getBlockXp(type);
        if (per <= 0) return;

        // cooldownOk records the time only when it passes, and it runs after the XP lookup, so a
        // block worth nothing never starts the cooldown.
        if (!cooldownOk(player.getUniqueId(), lastBreak, config.getBreakCooldownMs())) return;

        award(player, per);
    }

    // Right click for berries / cave vines
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!config.isEnabled()) return;
        // The interact event fires once per hand; keeping only the main hand gives at most one
        // award per click.
        if (event.getHand() != EquipmentSlot.HAND) return; // main hand only

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        if (!passesModeGate(player)) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        Material type = block.getType();
        long per = config.getHarvestXp(type);
        if (per <= 0) return;

        // A placed bush or vine is skipped but stays marked, because right-clicking does not
        // remove it.
        if (placed != null && placed.isPlaced(block)) return;

        // Check harvestable state for supported crops.
        if (!hasHarvestableBerries(type, block)) return;

        if (!cooldownOk(player.getUniqueId(), lastHarvest, config.getHarvestCooldownMs())) return;

        award(player, per);
    }

    private boolean hasHarvestableBerries(Material type, Block block) {
        if (type == Material.SWEET_BERRY_BUSH) {
            // Only a fully grown bush counts; for example, age 2 on a bush whose maximum age is 3
            // returns false.
            if (block.getBlockData() instanceof Ageable age) {
                return age.getAge() >= age.getMaximumAge(); // mature bush is harvestable
            }
            return false;
        }
        if (type == Material.CAVE_VINES || type == Material.CAVE_VINES_PLANT) {
            // Tip and stem both carry a berries state; only a vine bearing berries is harvested.
            try {
                // Cave vines whose block data has no berries state, or whose lookup throws, count as
                // harvestable.
                if (block.getBlockData() instanceof CaveVinesPlant vine) {
                    return vine.isBerries();
                }
                return true; // fallback
            } catch (Throwable ignored) {
                return true; // treat as harvestable on failure
            }
        }
        // Any other material listed in the harvest table never passes, so it never awards XP.
        return false;
    }

    private boolean cooldownOk(UUID id, Map<UUID, Long> map, long minMs) {
        // A minMs of 0 or less always passes and records nothing. Example with minMs 200 and the
        // last time at 1,000: now 1,150 returns false and leaves 1,000 stored, while now 1,250
        // returns true and stores 1,250.
        long now = System.currentTimeMillis();
        if (minMs > 0) {
            Long last = map.get(id);
            if (last != null && now - last < minMs) return false;
            map.put(id, now);
        }
        return true;
    }

    private void award(Player player, long amount) {
        UUID id = player.getUniqueId();

        // Rate-limit
        long now = System.currentTimeMillis();
        if (config.isRateLimitEnabled()) {
            // Example with max 300: used 280 in the current second and an amount of 30 gives 310 >
            // 300, so the award is dropped while used stays 280; the next epoch second starts a
            // fresh window.
            long sec = now / 1000L;
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            // With the limit enabled and a cap of 0, every award is dropped.
            long max = Math.max(0L, config.getMaxXpPerSecond());
            if (w.used + amount > max) return;
            w.used += amount;
        }

        // The cooldown was already recorded before award ran, so an award dropped by the rate
        // limit still restarts the cooldown.
        xp.addXp(id, amount);
        xp.getLevel(id);

        // Messages
        if (config.isMsgActionbar()) {
            try {
                player.sendActionBar(Component.text("+" + amount + " " + config.getDisplayName() + " XP", NamedTextColor.GREEN));
            } catch (Throwable ignored) {}
        }
        if (config.isMsgLevelupChat()) {
            // No level-up message is sent here.
        }
    }

    private boolean passesModeGate(Player p) {
        GameMode gm = p.getGameMode();
        // Each mode is skipped only when its own flag is set.
        if (config.isIgnoreCreative() && gm == GameMode.CREATIVE) return false;
        if (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR) return false;
        return true;
    }

    static final class Window {
        /**
         * sec is the epoch second this window covers; used is the XP awarded in it across breaks
         * and harvests.
         */
        final long sec;
        long used;
        Window(long s, long u) { sec = s; used = u; }
    }
}
