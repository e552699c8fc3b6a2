/*
 * Awards hunting XP when a player kills a creature, filtering out kills that the configuration
 * marks as exploitable. Creatures spawned for a blocked reason get a byte flag in their persistent
 * data container at spawn time, and the death handler checks that flag along with the killer's
 * game mode, custom name, baby and tamed state. A kill then earns XP only if its entity type
 * appears in the override map. When rate limiting is on, a per-player window keyed by the current
 * wall-clock second caps the XP granted. The XP goes through HuntingXpManager, and the level is
 * computed before and after the award to decide whether to send a level-up message.
 */
package com.cyvivik.skills.hunting;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class HuntingListener implements Listener {

    /**
     * The key is namespaced by the plugin, so only this plugin's own flag is read back.
     */
    private static final String PDC_KEY = "hunting_no_xp";

    private final JavaPlugin plugin;
    private final HuntingConfig config;
    private final HuntingXpManager xp;
    private final NamespacedKey noXpKey;

    /**
     * One window per player UUID, touched only from the event handlers; a stale window is replaced
     * rather than cleared.
     */
    private final Map<UUID, Window> rate = new HashMap<>();

    public HuntingListener(JavaPlugin plugin, HuntingConfig config, HuntingXpManager xp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
        this.noXpKey = new NamespacedKey(plugin, PDC_KEY);
    }

    /**
     * At MONITOR with ignoreCancelled, only spawns that actually happen get flagged, after other
     * handlers have had their chance to cancel them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!config.isEnabled()) {
            return;
        }

        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        if (config.getBlockedReasons().contains(reason)) {
            markNoXp(event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!config.isEnabled()) {
            return;
        }

        LivingEntity victim = event.getEntity();

        Player killer = victim.getKiller();
        // Deaths with no player killer, such as environmental deaths or mob-on-mob kills, award
        // nothing.
        if (killer == null) {
            return;
        }

        GameMode gm = killer.getGameMode();
        if ((config.isIgnoreCreative() && gm == GameMode.CREATIVE)
                || (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
            return;
        }

        if (hasNoXp(victim)) {
            return;
        }

        if (config.isIgnoreNamed() && victim.customName() != null) {
            return;
        }

        // A living entity that is not Ageable is never treated as a baby.
        if (config.isIgnoreBabies() && victim instanceof Ageable age) {
            if (!age.isAdult()) {
                return;
            }
        }

        if (config.isIgnoreTamed() && victim instanceof Tameable t) {
            if (t.isTamed()) {
                return;
            }
        }

        EntityType type = victim.getType();
        Long override = config.getEntityOverrides().get(type);
        // The override map acts as a whitelist: an unlisted type earns nothing, even though
        // defPassive has a value.
        if (override == null) {
            return; // not whitelisted => no XP
        }
        // A positive override is used as-is; an override of 0 falls back to defPassive, so ZOMBIE:
        // 0 with passive 12 awards 12.
        long award = (override > 0L) ? override : config.getDefPassive();
        if (award <= 0L) {
            return;
        }

        if (config.isRateLimitEnabled()) {
            long sec = System.currentTimeMillis() / 1000L;
            UUID id = killer.getUniqueId();
            Window w = rate.get(id);
            // The window resets whenever the epoch second changes, so the cap applies per calendar
            // second rather than over a sliding 1000 ms span.
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getMaxXpPerSecond());
            // The award is all-or-nothing: with a cap of 300 and 290 already used, an award of 12
            // gives 302 > 300 and is dropped entirely rather than trimmed to 10.
            if (w.used + award > max) {
                return;
            }
            w.used += award;
        }

        // The total is read before adding so the levels before and after can be compared to detect
        // a level-up.
        long before = xp.getTotalXp(killer.getUniqueId());
        long total = xp.addXp(killer.getUniqueId(), award);

        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        if (config.isMsgActionbar()) {
            try {
                killer.sendActionBar(Component.text("+" + award + " Hunting XP", NamedTextColor.GREEN));
            } catch (Throwable ignored) {
                // ignore messaging failures
            }
        }

        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            // Uses legacy section-sign colour codes; several levels gained at once produce a
            // single line, e.g. 4 → 6.
            killer.sendMessage("\u00A76[Skills] \u00A7eHunting level up: \u00A7a" + beforeLvl + " \u00A77\u2192 \u00A7a" + afterLvl);
        }
    }

    private void markNoXp(Entity e) {
        // Failures are swallowed, so an entity that cannot hold the flag simply stays eligible for
        // XP.
        try {
            PersistentDataContainer pdc = e.getPersistentDataContainer();
            pdc.set(noXpKey, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {
            // ignore PDC failures
        }
    }

    private boolean hasNoXp(Entity e) {
        try {
            PersistentDataContainer pdc = e.getPersistentDataContainer();
            Byte b = pdc.get(noXpKey, PersistentDataType.BYTE);
            // Only the exact byte 1 counts as flagged; an absent value or a read failure means the
            // kill is eligible.
            return b != null && b == (byte) 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mutable per-player counter of XP granted during the epoch second stored in sec.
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
