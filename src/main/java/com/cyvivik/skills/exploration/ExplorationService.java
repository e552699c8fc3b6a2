/*
 * Awards exploration skill XP from two repeating scheduler tasks that start schedules and stop
 * cancels. One task samples each player's position and pays for distance moved. The other pays
 * once for each newly seen biome and for each configured landmark reached. Both paths go through
 * awardXp, which applies the per-second cap to travel only, adds XP through the manager and sends
 * feedback. Per-player runtime maps hold last positions, fractional carry and rate windows, which
 * clearPlayer drops, while discoveries persist through the state store.
 */
package com.cyvivik.skills.exploration;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExplorationService {
    private final JavaPlugin plugin;
    private final ExplorationConfig config;
    private final ExplorationXpManager xp;
    private final ExplorationStateStore state;

    // runtime
    private final Map<UUID, Location> lastLoc = new HashMap<UUID, Location>();
    /**
     * Fractional travel XP carried between samples, so slow movement still adds up to whole
     * points.
     */
    private final Map<UUID, Double> remainder = new HashMap<UUID, Double>();
    /**
     * Current one-second rate-limit window per player, used only for travel awards.
     */
    private final Map<UUID, Window> rate = new HashMap<UUID, Window>();
    /**
     * Position at the last biome check, so biome lookups are skipped until the player moves at
     * least one block.
     */
    private final Map<UUID, Location> lastBiomeLoc = new HashMap<UUID, Location>();
    /**
     * Auto-resolved landmark heights keyed by world name and landmark id, never cleared here, so
     * each height is computed once for the life of the service.
     */
    private final Map<String, Integer> resolvedY = new HashMap<String, Integer>();
    /**
     * Scheduler task ids, where -1 means not scheduled; stop uses them to cancel and then resets
     * them.
     */
    private int travelTask = -1;
    private int discoveryTask = -1;

    public ExplorationService(JavaPlugin plugin, ExplorationConfig config, ExplorationXpManager xp, ExplorationStateStore state) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
        this.state = state;
    }

    public void start() {
        if (config.isTravelEnabled()) {
            // A sample interval below one tick is raised to one, so the timer runs at most once
            // per tick.
            int period = Math.max(1, config.getSampleIntervalTicks());
            travelTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickTravel, period, period).getTaskId();
        }
        // Clamps the check period to 20–40 ticks: a configured 10 becomes 20, 100 becomes 40, and
        // 30 stays 30; the same period also drives biome checks.
        int discPeriod = Math.max(20, Math.min(40, Math.max(20, config.getLandmarksCheckTicks())));
        discoveryTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickDiscovery, discPeriod, discPeriod).getTaskId();
    }

    public void stop() {
        if (travelTask != -1) { Bukkit.getScheduler().cancelTask(travelTask); travelTask = -1; }
        if (discoveryTask != -1) { Bukkit.getScheduler().cancelTask(discoveryTask); discoveryTask = -1; }
    }

    /**
     * Drops only runtime per-player state; persisted discoveries and the shared landmark height
     * cache are untouched.
     */
    public void clearPlayer(UUID id) {
        lastLoc.remove(id); remainder.remove(id); rate.remove(id); lastBiomeLoc.remove(id);
    }

    // --- Travel ---
    public void setLastLocation(UUID id, Location loc) {
        // Stores a copy, so later changes to the caller's Location do not move the baseline; a
        // null location keeps the old baseline but still clears the carry.
        if (loc != null) lastLoc.put(id, loc.clone());
        remainder.remove(id);
    }

    private void tickTravel() {
        if (!config.isTravelEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A player failing a gate loses the baseline, so distance covered while gated is never
            // counted on the next passing sample.
            if (!passesGates(p)) { lastLoc.remove(p.getUniqueId()); continue; }
            Location cur = p.getLocation();
            UUID id = p.getUniqueId();
            Location prev = lastLoc.get(id);
            // The baseline is updated before the checks below, so a skipped sample (world change,
            // too far, too short) still becomes the start of the next one.
            lastLoc.put(id, cur.clone());
            if (prev == null || !sameWorld(prev, cur)) continue;

            double dx = cur.getX() - prev.getX();
            double dz = cur.getZ() - prev.getZ();
            double dy = config.isIncludeVerticalDistance() ? (cur.getY() - prev.getY()) : 0.0;
            double dist = Math.sqrt(dx*dx + dz*dz + dy*dy);

            // Jumps above the max delta, such as teleports, are discarded; moves below the minimum
            // are dropped too rather than accumulated as distance.
            if (dist > config.getMaxSampleDeltaBlocks()) continue;
            if (dist < config.getMinDistanceToCount()) continue;

            // Example: 0.3 XP per block over 5 blocks gives 1.5; with 0.4 carried the total is
            // 1.9, so 1 XP is awarded and 0.9 carries over. A negative rate counts as zero.
            double xpFloat = dist * Math.max(0.0, config.getXpPerBlock());
            double carry = remainder.getOrDefault(id, 0.0);
            double total = carry + xpFloat;
            long award = (long) Math.floor(total);
            double newCarry = total - award;
            remainder.put(id, newCarry);
            if (award <= 0) continue;

            awardXp(p, award, true);
        }
    }

    // --- Biome discovery ---
    private void tickDiscovery() {
        if (config.isBiomeEnabled()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!passesModeGateOnly(p)) continue; // no travel gates for biomes
                UUID id = p.getUniqueId();
                Location cur = p.getLocation();

                // move-threshold: 1 block
                Location last = lastBiomeLoc.get(id);
                // Within one block of the last check in the same world nothing is done; a world
                // change always forces a check.
                if (last != null && sameWorld(last, cur) && last.distanceSquared(cur) < 1.0) continue;
                lastBiomeLoc.put(id, cur.clone());

                Biome biome = cur.getBlock().getBiome();
                // With per-world off, every world shares one discovery list under the GLOBAL key.
                String keyWorld = config.isPerWorld() ? cur.getWorld().getName() : "GLOBAL";
                NamespacedKey key = biome.getKey();
                String modern = key.asString();           // e.g. minecraft:dark_forest
                String legacy = legacyFromModern(modern); // e.g. DARK_FOREST
                Set<String> discovered = state.getDiscoveredBiomes(id, keyWorld);
                // Matching either form lets entries stored as upper-case names still count; new
                // finds are stored in the namespaced form only.
                if (discovered.contains(modern) || discovered.contains(legacy)) continue; // already found

                // First-find: award XP
                long xpAward = config.getBiomeXp().getOrDefault(modern,
                        config.getBiomeXp().getOrDefault(legacy, config.getBiomeDefaultXp()));
                // The XP lookup prefers the namespaced key, then the upper-case name, then the
                // default; a zero or negative value records the biome without paying.
                if (xpAward > 0) awardXp(p, xpAward, false);

                // Persist discovery
                state.addBiome(id, keyWorld, modern);
            }
        }

        if (config.isLandmarksEnabled()) {
            World w = Bukkit.getWorld(config.getLandmarksWorld());
            // A missing landmark world ends the tick; biome processing above has already run.
            if (w == null) return;
            // The squared radius is compared with the squared distance, which avoids a square root
            // per landmark.
            double r2 = config.getLandmarksRadius() * config.getLandmarksRadius();

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!passesModeGateOnly(p)) continue;
                // Worlds are compared by reference, and players in any other world are skipped.
                if (p.getWorld() != w) continue;
                UUID id = p.getUniqueId();
                // Landmark discoveries are not split by world, and this snapshot is read once per
                // player per tick.
                Set<String> landmarks = state.getDiscoveredLandmarks(id);
                Location pl = p.getLocation();

                for (ExplorationConfig.LandmarkDef lm : config.getLandmarks()) {
                    if (landmarks.contains(lm.id)) continue;

                    int y = lm.y;
                    // Auto height is the highest block at the landmark column plus one, cached
                    // after the first lookup, so later terrain changes do not move it.
                    if (lm.yAuto) {
                        String key = w.getName() + ":" + lm.id;
                        Integer ry = resolvedY.get(key);
                        if (ry == null) {
                            ry = w.getHighestBlockYAt(lm.x, lm.z) + 1;
                            resolvedY.put(key, ry);
                        }
                        y = ry;
                    }

                    double dx = pl.getX() - lm.x;
                    double dy = pl.getY() - y;
                    double dz = pl.getZ() - lm.z;
                    // Distance is full 3D, so height matters: with radius 5, a player 4 blocks
                    // above and 3 across is at d2 = 25 and counts.
                    double d2 = dx*dx + dy*dy + dz*dz;
                    // The discovery is recorded even when the landmark carries no XP.
                    if (d2 <= r2) {
                        if (lm.xp > 0) awardXp(p, lm.xp, false);
                        state.addLandmark(id, lm.id);
                    }
                }
            }
        }
    }

    // --- Helpers ---
    private boolean passesGates(Player p) {
        // Travel-only gates layered on the game-mode check, each one switched on separately in
        // config.
        if (!passesModeGateOnly(p)) return false;
        if (config.isIgnoreFlying() && p.isFlying()) return false;
        if (config.isIgnoreGliding() && p.isGliding()) return false;
        if (config.isIgnoreVehicle() && p.isInsideVehicle()) return false;
        if (config.isRequireOnGround() && !isServerGrounded(p)) return false;
        return true;
    }

    private boolean passesModeGateOnly(Player p) {
        GameMode gm = p.getGameMode();
        if (config.isIgnoreCreative() && gm == GameMode.CREATIVE) return false;
        if (config.isIgnoreSpectator() && gm == GameMode.SPECTATOR) return false;
        return true;
    }

    // Travel XP is rate-limited; a first find is paid once and in full, since its discovery is kept either way.
    private void awardXp(Player player, long award, boolean rateLimited) {
        // Non-positive awards return before touching the rate window or XP.
        if (award <= 0) return;
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        if (rateLimited && config.isRateLimitEnabled()) {
            // Windows align to wall-clock seconds; a new second replaces the window with a zero
            // count.
            long sec = now / 1000L;
            Window w = rate.get(id);
            if (w == null || w.sec != sec) { w = new Window(sec, 0); rate.put(id, w); }
            long max = Math.max(0, config.getMaxXpPerSecond());
            // An award that would exceed the cap is dropped whole, not clipped: with max 10 and 8
            // used, an award of 3 pays nothing, while 2 fills the window.
            if (w.used + award > max) return;
            w.used += award;
        }

        long before = xp.getTotalXp(id);
        long total = xp.addXp(id, award);
        // Levels before and after come from the shared curve capped at the configured max, so the
        // level-up message appears only when the award crosses a level boundary below the cap.
        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl  = ProfessionXpCurve.levelFromTotalXp(total,  config.getMaxLevel());

        if (config.isMsgActionbar()) {
            // Any failure sending the action bar is swallowed, so the level-up check still runs.
            try { player.sendActionBar(Component.text("+" + award + " " + config.getDisplayName() + " XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {}
        }
        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("§6[Skills] §e" + config.getDisplayName() + " level up: §a" + beforeLvl + " §7→ §a" + afterLvl);
        }
    }

    private static boolean sameWorld(Location a, Location b) {
        // Worlds are compared by reference, and a null location counts as a different world.
        return a != null && b != null && a.getWorld() == b.getWorld();
    }

    /**
     * Per-player count of rate-limited XP paid within one wall-clock second.
     */
    static final class Window {
        final long sec;
        long used;
        Window(long s, long u) { sec = s; used = u; }
    }

    // Detect ground with a tiny probe under the feet and block solidity.
    private static boolean isServerGrounded(Player p) {
        Location l = p.getLocation();
        if (l == null) return false;
        World w = l.getWorld();
        if (w == null) return false;

        // Probe just under feet
        Location below = l.clone().subtract(0, 0.2, 0);
        Block b = below.getBlock();

        // Any failure reading the block type counts as not grounded.
        try { return b.getType().isSolid(); } catch (Throwable t) { return false; }
    }
    
    private static String legacyFromModern(String modern) {
    	// Null or empty input is returned unchanged; otherwise the namespace before the first
    	// colon is dropped and the rest upper-cased in the root locale, so a name with no colon is
    	// only upper-cased.
    	if (modern == null || modern.isEmpty()) return modern;
    	int idx = modern.indexOf(':');
    	String key = (idx >= 0) ? modern.substring(idx + 1) : modern;
    	return key.toUpperCase(Locale.ROOT);
    }
}
