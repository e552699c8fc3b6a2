/*
 * Turns block breaks into Farming XP: each break passes a chain of gates from FarmingConfig, then
 * the award goes through FarmingXpManager and the level is computed before and after with
 * ProfessionXpCurve to decide on a level-up message. Cheap checks run first, and the XP lookup
 * precedes the block-state checks so unlisted blocks exit early. Per-player rate windows live in a
 * private map touched only by the event handler.
 */
package com.cyvivik.skills.farming;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Awards Farming XP on crop harvests using BlockBreakEvent.
 */
public final class FarmingListener implements Listener {
    private final JavaPlugin plugin;
    private final FarmingConfig config;
    private final FarmingXpManager xp;

    /**
     * One Window per player UUID holding the current second and the XP already paid in it.
     */
    private final Map<UUID, Window> rate = new HashMap<>();

    public FarmingListener(JavaPlugin plugin, FarmingConfig config, FarmingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
    }

    /**
     * MONITOR priority with ignoreCancelled means XP is awarded only for breaks that no other
     * handler cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!config.isEnabled()) return;
        Player player = event.getPlayer();

        GameMode gm = player.getGameMode();
        if ((config.isIgnoreCreative() && gm == GameMode.CREATIVE) || (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
            return;
        }

        Block block = event.getBlock();
        Material type = block.getType();
        long award = config.getXpFor(type);
        // A zero or negative configured value, or no entry at all, ends the handler here.
        if (award <= 0L) return;

        // Only reward mature crops when enabled; stacked plants under the not-base rule age as a growth timer.
        if (config.isRequireMatureAgeable() && !config.isNotBaseMaterial(type) && block.getBlockData() instanceof Ageable ageable) {
            // An immature crop, e.g. age 3 of maximum 7, pays nothing; blocks whose data is not
            // Ageable skip this check.
            if (ageable.getAge() < ageable.getMaximumAge()) return;
        }

        // Stem/base anti-exploit: if enabled for this material, require the block below to be the same type.
        if (config.isRequireNotBaseEnabled() && config.isNotBaseMaterial(type)) {
            Block below = block.getRelative(0, -1, 0);
            // For a stacked crop, the lowest segment sits on a different material and pays
            // nothing, while a segment resting on the same material pays.
            if (below.getType() != type) return;
        }

        // Optional per-second rate limiting.
        if (config.isRateLimitEnabled()) {
            long sec = System.currentTimeMillis() / 1000L;
            UUID id = player.getUniqueId();
            Window w = rate.get(id);
            // The window resets whenever the epoch second changes, so the budget is per calendar
            // second, not per rolling 1000 ms.
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getMaxXpPerSecond());
            // A rejected award consumes no budget; e.g. cap 300 and award 120: breaks one and two
            // bring used to 240, the third would reach 360 and is refused, while a later smaller
            // award can still fit.
            if (w.used + award > max) return;
            w.used += award;
        }

        long before = xp.getTotalXp(player.getUniqueId());
        long total = xp.addXp(player.getUniqueId(), award);
        // Levels are computed from the totals before and after adding, so a jump of several levels
        // at once is shown as a single message.
        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        if (config.isMsgActionbar()) {
            // A failure while sending is swallowed so it cannot stop the level-up message below.
            try { player.sendActionBar(Component.text("+" + award + " Farming XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {}
        }
        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("§6[Skills] §eFarming level up: §a" + beforeLvl + " §7→ §a" + afterLvl);
        }
    }

    /**
     * Mutable counter for one player's current second; sec is fixed and used grows as awards are
     * accepted.
     */
    static final class Window {
        final long sec;
        long used;
        Window(long sec, long used) {
            this.sec = sec;
            this.used = used;
        }
    }
}
