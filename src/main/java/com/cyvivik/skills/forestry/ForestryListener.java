/*
 * Awards Forestry XP when a player breaks wood blocks and, when the break qualifies, fells the
 * connected tree or giant mushroom over several ticks. A MONITOR break handler filters by game
 * mode, placed-block marks, tool and nearby foliage. It then either hands a detected block set to
 * a capitator task or pays the single block's XP under a per-player, per-second cap. Trees are
 * found with a bounded breadth-first search over packed coordinates, and their lowest trunk layer
 * decides whether the clicked block may start felling. Capitator tasks list their targets in a
 * shared static set so that break events there pay nothing, and they break a few blocks per tick;
 * tree tasks then re-apply data to nearby non-persistent leaves, and mushroom felling pays
 * Foraging XP instead.
 */
package com.cyvivik.skills.forestry;

import com.cyvivik.core.xp.ProfessionXpCurve;
import com.cyvivik.skills.antiabuse.PlacedBlockTracker;
import com.cyvivik.skills.exploration.ExplorationConfig;
import com.cyvivik.skills.exploration.ExplorationXpManager;
import com.cyvivik.skills.foraging.ForagingConfig;
import com.cyvivik.skills.foraging.ForagingXpManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class ForestryListener implements Listener {
    private final JavaPlugin plugin;
    private final ForestryConfig config;
    private final ForestryXpManager xp;
    private final PlacedBlockTracker placedTracker;
    private final ExplorationConfig explorationConfig;
    private final ExplorationXpManager explorationXp;
    private final ForagingConfig foragingConfig;
    private final ForagingXpManager foragingXp;

    /**
     * XP paid to each player in the current wall-clock second, shared by single-block awards and
     * tree capitator batches. It is a plain HashMap, and every access shown runs in an event
     * handler or a synchronous timer task. When the second changes, entries are replaced rather
     * than removed.
     */
    private final Map<UUID, Window> rate = new HashMap<>();
    /**
     * Packed coordinates of blocks queued by any running capitator. The field is static, so every
     * listener instance shares it, and each task removes its own keys once it has processed all
     * its targets.
     */
    private static final Set<Long> CAPITATOR_BREAKS = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    public ForestryListener(JavaPlugin plugin, ForestryConfig config, ForestryXpManager xp, PlacedBlockTracker tracker, ExplorationConfig explorationConfig, ExplorationXpManager explorationXp, ForagingConfig foragingConfig, ForagingXpManager foragingXp) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
        this.placedTracker = tracker;
        this.explorationConfig = explorationConfig;
        this.explorationXp = explorationXp;
        this.foragingConfig = foragingConfig;
        this.foragingXp = foragingXp;
    }

    /**
     * MONITOR with ignoreCancelled runs after other handlers and only for breaks that stayed
     * uncancelled. The block still holds its type here, which every detection step below relies
     * on.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!config.isEnabled()) return;
        Player player = event.getPlayer();
        Block block = event.getBlock();
        long packed = PlacedBlockTracker.pack(block.getX(), block.getY(), block.getZ());
        // A key found here belongs to a block a capitator has queued. Removing it both skips the
        // reward and drops the key, so a later break at the same position is handled normally.
        if (CAPITATOR_BREAKS.remove(packed)) return; // ignore our internal removal

        // Skip in creative/spectator per config
        GameMode gm = player.getGameMode();
        if ((config.isAeIgnoreCreative() && gm == GameMode.CREATIVE) || (config.isAeIgnoreSpectator() && gm == GameMode.SPECTATOR)) return;

        // Ignore player-placed if configured; only blocks Forestry rewards, the others keep their mark for Foraging
        if (config.isAeIgnorePlayerPlaced() && placedTracker != null && config.getXpFor(block.getType()) > 0 && placedTracker.isPlaced(block)) {
            placedTracker.unmark(block);
            return;
        }

        PlayerInventory inv = player.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        // isAxe matches by name suffix, so any item ending in _AXE counts, while an empty hand
        // (AIR) fails.
        if (config.isRequireCorrectTool() && !isAxe(hand)) return;
        // GM mushroom detection + Capitator
        if (explorationConfig != null && explorationConfig.isEnabled() && explorationConfig.isGmEnabled()) {
            Material t = block.getType();
            if (t == Material.MUSHROOM_STEM || t == Material.RED_MUSHROOM_BLOCK || t == Material.BROWN_MUSHROOM_BLOCK) {
                // Honor PlacedBlockTracker: if placed by a player, skip XP and Capitator
                if (placedTracker != null && placedTracker.isPlaced(block)) {
                    placedTracker.unmark(block);
                    return;
                }
                DetectedMushroom mush = detectMushroom(block);
                // With the bottom-two rule on, only a stem in the lowest two stem layers starts
                // felling. With baseY 64, a stem at 64 or 65 qualifies, while a stem at 66 or any
                // cap block falls through to normal Forestry handling.
                if (mush != null && !mush.nodes.isEmpty()
                        && (!explorationConfig.isGmRequireBottomTwo() || (t == Material.MUSHROOM_STEM && block.getY() <= mush.baseY + 1))) {
                    startMushroomCapitator(player, block, mush);
                    return; // Capitator will award XP incrementally
                }
            }
        }

        // Zero or negative XP ends handling here, so non-rewarded blocks and mushrooms that did
        // not fell never reach tree detection.
        long award = config.getXpFor(block.getType());
        if (award <= 0) return;

        // Tree Capitator, gated via trigger depth and full 2x2 base
        if (config.isTcEnabled()) {
            // detectTree returns null when the block is not valid tree material. det.baseY is the
            // lowest trunk layer of the clicked block's family, falling back to the clicked Y.
            DetectedTree det = detectTree(block);
            if (det != null && !det.nodes.isEmpty()) {
                // Validate naturity if configured
                boolean naturalOk = !config.isTcRequireNaturalValidation() || isNaturalDetectedTree(block, det);
                // Natural validation is optional; when it is off, any detected component with a
                // base may fell.
                if (naturalOk) {
                    BaseInfo base = computeBaseInfo(block, det);
                    if (base != null) {
                        // Trigger depth counts layers up from the base. With baseY 64 and depth 3,
                        // breaks at Y 64, 65 and 66 may fell, and higher ones only earn
                        // single-block XP. Depth 0, or a negative setting clamped to 0, lets any
                        // height fell.
                        int depth = Math.max(0, config.getTcTriggerDepth());
                        boolean allow = false;
                        int by = base.baseY;
                        int y = block.getY();
                        if (depth == 0) {
                            allow = true;
                        } else if (y >= by && y <= by + depth - 1) {
                            // On the base layer itself, the clicked block must be one of the
                            // chosen core base blocks. With a full 2x2 base required, a base
                            // without a square never qualifies from this layer, though higher
                            // trunk layers within the depth still can.
                            if (y == by) {
                                long key = pack(block);
                                boolean inCore = base.coreBase.contains(key);
                                if (config.isTcRequireFull2x2Base() && !base.has2x2) {
                                    inCore = false;
                                }
                                allow = inCore;
                            } else {
                                allow = true; // within trunk, not base
                            }
                        }
                        if (allow) {
                            // The tree task pays the clicked block through its initial award, so
                            // returning here keeps that block from being paid twice.
                            startTreeCapitator(player, block, det.nodes, base.baseY);
                            return; // finish via Capitator
                        }
                    }
                }
            }
        }

        // Tree context heuristic to avoid rewarding furniture/random wood blocks
        if (config.isTreeCtxEnabled()) {
            // The radius is clamped to at least 1 and the count to at least 0; with minFoliage 0,
            // every block passes.
            int radius = Math.max(1, config.getTreeCtxRadius());
            int minFoliage = Math.max(0, config.getTreeCtxMinFoliage());
            if (!hasTreeContext(block, radius, minFoliage)) return;
        }

        // Rate limiting
        if (config.isAeRateLimitEnabled()) {
            // The window is keyed to the wall-clock second, and the first award in a new second
            // replaces the player's entry.
            long sec = System.currentTimeMillis() / 1000L;
            UUID id = player.getUniqueId();
            Window w = rate.get(id);
            if (w == null || w.sec != sec) {
                w = new Window(sec, 0L);
                rate.put(id, w);
            }
            long max = Math.max(0L, config.getAeMaxXpPerSecond());
            // An award that would push the total past the cap is dropped whole, not trimmed. With
            // max 20 and used 18, an award of 5 pays nothing, and a cap of 0 blocks all
            // single-block XP.
            if (w.used + award > max) return;
            w.used += award;
        }

        // Levels come from the totals before and after, so the level-up message fires only when
        // this award crossed a level boundary.
        long before = xp.getTotalXp(player.getUniqueId());
        long total = xp.addXp(player.getUniqueId(), award);
        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
        int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());

        // Failures from sendActionBar are swallowed, so a messaging error cannot undo or interrupt
        // the XP already stored.
        if (config.isMsgActionbar()) {
            // Sent to the action bar
            try { player.sendActionBar(Component.text("+" + award + " Forestry XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {}
        }
        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) {
            player.sendMessage("§6[Skills] §eForestry level up: §a" + beforeLvl + " §7→ §a" + afterLvl);
        }
    }

    /**
     * DIAMOND_AXE matches the suffix test. DIAMOND_PICKAXE ends in KAXE and does not.
     */
    private static boolean isAxe(ItemStack item) {
        if (item == null) return false;
        String name = item.getType().name();
        return name.endsWith("_AXE");
    }

    /**
     * Wart blocks count as foliage, so crimson and warped growths pass the same context checks as
     * leafy trees.
     */
    private static boolean isNetherWartBlock(Material m) {
        return m == Material.NETHER_WART_BLOCK || m == Material.WARPED_WART_BLOCK;
    }

    /**
     * Scans the (2r+1) cubed box around origin, origin included, and returns as soon as minCount
     * leaf or wart blocks have been seen. A radius of 2 means up to 125 lookups. With minCount 0,
     * the result is always true.
     */
    private static boolean hasTreeContext(Block origin, int r, int minCount) {
        int cx = origin.getX();
        int cy = origin.getY();
        int cz = origin.getZ();
        int count = 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    Material m = origin.getWorld().getBlockAt(x, y, z).getType();
                    if (Tag.LEAVES.isTagged(m) || isNetherWartBlock(m)) {
                        count++;
                        if (count >= minCount) return true;
                    }
                }
            }
        }
        return count >= minCount;
    }

    // Tree Capitator
    private boolean isValidTreeMaterial(Material m) {
        if (m == null) return false;
        long v = config.getXpFor(m);
        if (v <= 0) return false;
        if (!config.isTcIncludeRoots() && m == Material.MANGROVE_ROOTS) return false;
        return true;
    }

    // Placed-aware tree validation: reject placed nodes, require natural support under the base layer + local foliage
    private boolean isNaturalDetectedTree(Block clicked, DetectedTree det) {
        // If any node is player-placed, treat as unnatural
        if (config.isTcRespectPlaced() && placedTracker != null) {
            // Any single placed node rejects the whole detected tree.
            for (long l : det.nodes) {
                int[] p = unpack(l);
                if (placedTracker.isPlaced(clicked.getWorld().getBlockAt(p[0], p[1], p[2]))) {
                    return false;
                }
            }
        }
        // Check grounded base support for at least one node at base Y
        boolean groundedOk = false;
        // Find ground blocks under any node at baseY
        for (long l : det.nodes) {
            int[] p = unpack(l);
            if (p[1] != det.baseY) continue;
            Block below = clicked.getWorld().getBlockAt(p[0], p[1] - 1, p[2]);
            Material sup = below.getType();
            if (isValidNaturalSupport(sup)) { groundedOk = true; break; }
        }
        if (!groundedOk) return false;
        // Require enough sampled nodes with foliage within a small radius (heuristic native foliage)
        int need = Math.max(0, config.getTreeCtxMinFoliage());
        if (need <= 0) return true;
        int radius = Math.max(1, config.getTreeCtxRadius());
        int found = 0;
        int sampled = 0;
        for (long l : det.nodes) {
            int[] p = unpack(l);
            Block center = clicked.getWorld().getBlockAt(p[0], p[1], p[2]);
            if (hasTreeContext(center, radius, 1)) {
                found++;
                if (found >= need) return true;
            }
            if (++sampled >= 64) break; // cap sample work
        }
        return found >= need;
    }

    /**
     * The listed ground materials pass outright, water included. Otherwise any solid block passes
     * unless it is leaves or its name ends in _LOG.
     */
    private boolean isValidNaturalSupport(Material m) {
        switch (m) {
            case DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, ROOTED_DIRT, MUD, MUDDY_MANGROVE_ROOTS,
                 MYCELIUM, MOSS_BLOCK, SAND, RED_SAND, CLAY, STONE, WATER -> { return true; }
            default -> {
                if (m.isSolid()) {
                    return !Tag.LEAVES.isTagged(m) && !m.name().endsWith("_LOG") && m != Material.AIR;
                }
                return false;
            }
        }
    }

    // Species (family) helpers
    private String familyOf(Material m) {
        if (m == null) return null;
        String n = m.name();
        if (n.startsWith("STRIPPED_")) n = n.substring(9);
        if (n.endsWith("_LOG")) return n.substring(0, n.length() - 4);
        if (n.endsWith("_WOOD")) return n.substring(0, n.length() - 5);
        if (n.endsWith("_STEM")) return n.substring(0, n.length() - 5);
        if (n.endsWith("_HYPHAE")) return n.substring(0, n.length() - 7);
        if (n.equals("MANGROVE_ROOTS")) return "MANGROVE";
        return null;
    }
    private boolean isRoots(Material m) { return m == Material.MANGROVE_ROOTS; }
    /**
     * Applies the same suffix test as familyOf but has no roots case, so mangrove roots are never
     * trunk.
     */
    private boolean isTrunkFamily(Material m) {
        if (m == null) return false;
        String n = m.name();
        if (n.startsWith("STRIPPED_")) n = n.substring(9);
        return n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM") || n.endsWith("_HYPHAE");
    }
    /**
     * A null family on either side rejects the pair. Roots join only when roots are enabled and
     * the family is MANGROVE.
     */
    private boolean sameSpecies(Material origin, Material candidate) {
        String f0 = familyOf(origin);
        String f1 = familyOf(candidate);
        if (f0 == null || f1 == null) return false;
        if (!f0.equals(f1)) return false;
        // Family must match; roots restricted
        if (isRoots(candidate) || isRoots(origin)) {
            return config.isTcIncludeRoots() && "MANGROVE".equals(f0);
        }
        return true;
    }

    // True if start lies within the lowest two layers of its trunk
    private boolean isBottomTwoOfTrunkBase(Block start) {
        int searchDepth = 6;
        int maxBreadth = 16;
        Set<Long> visited = new HashSet<>();
        Queue<Block> q = new ArrayDeque<>();
        q.add(start); visited.add(pack(start));
        int minY = start.getY();
        int depth = 0;
        while (!q.isEmpty() && depth < searchDepth && visited.size() <= maxBreadth) {
            int layerSize = q.size(); boolean foundLower = false;
            for (int i = 0; i < layerSize; i++) {
                Block b = q.poll(); if (b == null) continue;
                Block below = b.getRelative(BlockFace.DOWN);
                if (isValidTreeMaterial(below.getType()) && !isPlacedIfRespect(below)) {
                    if (below.getY() < minY) minY = below.getY();
                    if (visited.add(pack(below))) { q.add(below); foundLower = true; }
                    for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                        Block nb = below.getRelative(face);
                        if (!isValidTreeMaterial(nb.getType())) continue;
                        if (isPlacedIfRespect(nb)) continue;
                        if (visited.add(pack(nb))) q.add(nb);
                    }
                }
            }
            if (!foundLower) break;
            depth++;
        }
        return start.getY() <= minY + 1;
    }

    // Flood-fills tree blocks upward from the computed base and breaks them over several ticks
    private void startTreeCapitator(Player player, Block origin) {
        int maxLogs = Math.max(1, config.getTcMaxLogs());
        int maxRadius = Math.max(1, config.getTcMaxRadius());
        int maxHeight = Math.max(1, config.getTcMaxHeight());
        boolean respectPlaced = config.isTcRespectPlaced();

        Set<Long> visited = new HashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        int baseY = computeBaseY(origin);
        int ox = origin.getX(); int oz = origin.getZ();
        if (isValidTreeMaterial(origin.getType())) { queue.add(origin); visited.add(pack(origin)); }

        while (!queue.isEmpty() && visited.size() < maxLogs) {
            Block b = queue.poll(); if (b == null) continue;
            if (Math.abs(b.getX() - ox) > maxRadius || Math.abs(b.getZ() - oz) > maxRadius) continue;
            if (b.getY() < baseY || b.getY() > baseY + maxHeight) continue;

            int bx = b.getX(); int by = b.getY(); int bz = b.getZ();
            // 6-adjacency
            for (int[] o : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
                Block nb = b.getWorld().getBlockAt(bx + o[0], by + o[1], bz + o[2]);
                if (!isValidTreeMaterial(nb.getType())) continue;
                if (respectPlaced && isPlaced(nb)) continue;
                if (Math.abs(nb.getX() - ox) > maxRadius || Math.abs(nb.getZ() - oz) > maxRadius) continue;
                if (nb.getY() < baseY || nb.getY() > baseY + maxHeight) continue;
                long key = pack(nb); if (!visited.add(key)) continue;
                if (visited.size() < maxLogs) queue.add(nb); else break;
            }

            if (visited.size() >= maxLogs) break;
            // 12 edge-diagonals, only where foliage is nearby
            for (int[] o : new int[][]{{1,1,0},{1,-1,0},{-1,1,0},{-1,-1,0},{1,0,1},{1,0,-1},{-1,0,1},{-1,0,-1},{0,1,1},{0,1,-1},{0,-1,1},{0,-1,-1}}) {
                Block nb = b.getWorld().getBlockAt(bx + o[0], by + o[1], bz + o[2]);
                if (!isValidTreeMaterial(nb.getType())) continue;
                if (respectPlaced && isPlaced(nb)) continue;
                if (Math.abs(nb.getX() - ox) > maxRadius || Math.abs(nb.getZ() - oz) > maxRadius) continue;
                if (nb.getY() < baseY || nb.getY() > baseY + maxHeight) continue;
                if (!hasFoliageNear(b) && !hasFoliageNear(nb)) continue;
                long key = pack(nb); if (!visited.add(key)) continue;
                if (visited.size() >= maxLogs) break;
                queue.add(nb);
            }
        }
        if (visited.isEmpty()) return;

        long tmpInitialAward = 0L;
        double initMultiplier = Math.max(0.0, config.getTcXpMultiplier());
        Material originMat = origin.getType();
        if (isValidTreeMaterial(originMat) && !(respectPlaced && isPlaced(origin))) {
            long base = Math.max(0L, config.getXpFor(originMat));
            tmpInitialAward = (initMultiplier == 1.0) ? base : Math.max(0L, Math.round(base * initMultiplier));
        }
        long initialAward = tmpInitialAward;
        CAPITATOR_BREAKS.addAll(visited);
        int perTick = Math.max(1, config.getTcMaxPerTick());
        ItemStack tool = player.getInventory().getItemInMainHand();
        java.util.UUID playerId = player.getUniqueId();

        new BukkitRunnable() {
            private final ArrayList<Long> targets = new ArrayList<>(visited);
            private final Set<Long> leafCandidates = new HashSet<>();
            private int index = 0;
            private long carriedTotalXp = 0L;
            private boolean paidOrigin = false;

            @Override public void run() {
                if (index >= targets.size()) {
                    try { CAPITATOR_BREAKS.removeAll(targets); } catch (Throwable ignored) {}
                    if (config.isTcLeafAccelEnabled() && !leafCandidates.isEmpty()) {
                        scheduleLeafAcceleration(origin, new ArrayList<>(leafCandidates));
                    }
                    cancel(); return;
                }
                int processed = 0; long xpThisTick = 0L; double multiplier = Math.max(0.0, config.getTcXpMultiplier());
                if (!paidOrigin && initialAward > 0L) { xpThisTick += initialAward; paidOrigin = true; }
                while (index < targets.size() && processed < perTick) {
                    long key = targets.get(index++); int[] xyz = unpack(key);
                    Block blk = origin.getWorld().getBlockAt(xyz[0], xyz[1], xyz[2]);
                    Material beforeType = blk.getType();
                    if (!isValidTreeMaterial(beforeType)) { processed++; continue; }
                    if (!(respectPlaced && isPlaced(blk))) {
                        try { blk.breakNaturally(tool); } catch (Throwable ignored) {}
                        Material afterType = blk.getType(); boolean harvested = !isValidTreeMaterial(afterType);
                        if (harvested) { long base = Math.max(0L, config.getXpFor(beforeType)); if (multiplier == 1.0) xpThisTick += base; else xpThisTick += Math.max(0L, Math.round(base * multiplier)); }
                    }
                    sampleNearbyLeaves(blk, leafCandidates); processed++;
                }
                if (xpThisTick > 0L) {
                    long awardable = xpThisTick;
                    if (config.isAeRateLimitEnabled()) {
                        long sec = System.currentTimeMillis() / 1000L; Window w = rate.get(playerId);
                        if (w == null || w.sec != sec) { w = new Window(sec, 0L); rate.put(playerId, w); }
                        long max = Math.max(0L, config.getAeMaxXpPerSecond()); if (w.used + awardable > max) awardable = 0L; else w.used += awardable;
                    }
                    if (awardable > 0L) {
                        long before = xp.getTotalXp(playerId);
                        long total = xp.addXp(playerId, awardable); carriedTotalXp += awardable;
                        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel()); int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());
                        if (config.isMsgActionbar()) { try { player.sendActionBar(Component.text("+" + awardable + " Forestry XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {} }
                        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) { player.sendMessage("§6[Skills] §eForestry level up: §a" + beforeLvl + " §7→ §a" + afterLvl); }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Natural tree detection result
    private static final class DetectedTree {
        /**
         * nodes holds the packed coordinates of the component. Once detectTree has built the
         * object, baseY is the component's lowest trunk layer.
         */
        final Set<Long> nodes; final int baseY; final int ox; final int oz;
        DetectedTree(Set<Long> nodes, int baseY, int ox, int oz) { this.nodes = nodes; this.baseY = baseY; this.ox = ox; this.oz = oz; }
    }

    // Base layer of a detected tree: lowest trunk Y and the chosen core base blocks
    private static final class BaseInfo {
        /**
         * coreBase holds the base blocks the clicked position is judged against: a 2x2 square when
         * one exists, otherwise a single block. has2x2 records which case applies.
         */
        final int baseY; final Set<Long> coreBase; final boolean has2x2;
        BaseInfo(int baseY, Set<Long> coreBase, boolean has2x2) { this.baseY = baseY; this.coreBase = coreBase; this.has2x2 = has2x2; }
    }

    /**
     * Keeps only trunk nodes of the clicked block's family, takes their lowest Y as the base layer
     * and then picks the core. Each base node is tried as the low-x, low-z corner of a square. For
     * a base at (10,64,10), (11,64,10), (10,64,11) and (11,64,11), only (10,64,10) completes one.
     */
    private BaseInfo computeBaseInfo(Block clicked, DetectedTree det) {
        if (det == null || det.nodes == null || det.nodes.isEmpty()) return null;
        String fam = familyOf(clicked.getType());
        if (fam == null) return null;
        // Gather trunk-family nodes of this family only
        HashSet<Long> trunk = new HashSet<>();
        int minY = Integer.MAX_VALUE;
        for (long l : det.nodes) {
            int[] p = unpack(l);
            Material m = clicked.getWorld().getBlockAt(p[0], p[1], p[2]).getType();
            if (fam.equals(familyOf(m)) && !isRoots(m) && isTrunkFamily(m)) {
                trunk.add(l);
                if (p[1] < minY) minY = p[1];
            }
        }
        if (trunk.isEmpty() || minY == Integer.MAX_VALUE) return null;
        // Base layer nodes
        HashSet<Long> baseLayer = new HashSet<>();
        for (long l : trunk) {
            int[] p = unpack(l);
            if (p[1] == minY) baseLayer.add(l);
        }
        // Find any 2x2 among base layer
        HashSet<Long> chosen = null;
        boolean found2x2 = false;
        HashSet<Long> baseCopy = new HashSet<>(baseLayer);
        int cx = clicked.getX(); int cz = clicked.getZ();
        // Set order is arbitrary, so among several squares the first one found is kept. The search
        // ends early only on a square containing the clicked column while the clicked block sits
        // on the base layer.
        for (long l : baseCopy) {
            int[] p = unpack(l); int x = p[0], y = p[1], z = p[2];
            long k2 = PlacedBlockTracker.pack(x + 1, y, z);        // (1,0)
            long k3 = PlacedBlockTracker.pack(x, y, z + 1);        // (0,1)
            long k4 = PlacedBlockTracker.pack(x + 1, y, z + 1);    // (1,1)
            if (baseLayer.contains(k2) && baseLayer.contains(k3) && baseLayer.contains(k4)) {
                HashSet<Long> sq = new HashSet<>();
                sq.add(l); sq.add(k2); sq.add(k3); sq.add(k4);
                if (clicked.getY() == y && sq.contains(PlacedBlockTracker.pack(cx, y, cz))) { chosen = sq; found2x2 = true; break; }
                if (chosen == null) { chosen = sq; found2x2 = true; }
            }
        }
        if (!found2x2) {
            // Without a square, the clicked column at base Y is used if it is on the base layer.
            // Otherwise the nearest base node by the larger of its X and Z distances is used, ties
            // going to the first met. Clicking (12,66,10) over a base of (10,64,10) and (10,64,13)
            // picks (10,64,10), at distance 2 against 3.
            long kClicked = PlacedBlockTracker.pack(cx, minY, cz);
            if (baseLayer.contains(kClicked)) {
                chosen = new HashSet<>(); chosen.add(kClicked);
            } else if (!baseLayer.isEmpty()) {
                // choose nearest by Chebyshev distance
                long best = 0L; int bestD = Integer.MAX_VALUE;
                for (long l : baseLayer) {
                    int[] p = unpack(l);
                    int d = Math.max(Math.abs(p[0] - cx), Math.abs(p[2] - cz));
                    if (d < bestD) { bestD = d; best = l; }
                }
                chosen = new HashSet<>(); chosen.add(best);
            }
        }
        if (chosen == null) return null;
        return new BaseInfo(minY, chosen, found2x2);
    }

    // Detect the connected tree component around origin (same family; face, edge and corner adjacency)
    private DetectedTree detectTree(Block origin) {
        // Bounds are clamped to at least 1. The height limit applies both above and below the
        // origin, so a setting of 30 allows Y from oy-30 to oy+30.
        int maxLogs = Math.max(1, config.getTcMaxLogs());
        int maxRadius = Math.max(1, config.getTcMaxRadius());
        int maxHalfHeight = Math.max(1, config.getTcMaxHeight());
        boolean respectPlaced = config.isTcRespectPlaced();

        Material originMat = origin.getType();
        if (!isValidTreeMaterial(originMat)) return null;

        Set<Long> visited = new HashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        int ox = origin.getX(); int oz = origin.getZ();
        int oy = origin.getY();
        int minY = oy;

        // Breadth-first over all 26 neighbours, accepting only valid tree material of the origin's
        // species. The visited set doubles as the result and stops growing once it reaches
        // maxLogs.
        visited.add(pack(origin)); queue.add(origin);
        while (!queue.isEmpty() && visited.size() < maxLogs) {
            Block b = queue.poll(); if (b == null) continue;
            if (Math.abs(b.getX() - ox) > maxRadius || Math.abs(b.getZ() - oz) > maxRadius) continue;
            if (b.getY() < (oy - maxHalfHeight) || b.getY() > (oy + maxHalfHeight)) continue;
            if (b.getY() < minY) minY = b.getY();

            int bx = b.getX(); int by = b.getY(); int bz = b.getZ();
            // 6-adjacency
            for (int[] o : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
                Block nb = b.getWorld().getBlockAt(bx + o[0], by + o[1], bz + o[2]);
                Material nm = nb.getType();
                if (!isValidTreeMaterial(nm)) continue;
                if (!sameSpecies(originMat, nm)) continue;
                if (respectPlaced && isPlaced(nb)) continue;
                if (Math.abs(nb.getX() - ox) > maxRadius || Math.abs(nb.getZ() - oz) > maxRadius) continue;
                if (nb.getY() < (oy - maxHalfHeight) || nb.getY() > (oy + maxHalfHeight)) continue;
                long key = pack(nb); if (!visited.add(key)) continue;
                // Once the cap is hit, the new key stays in visited but is not queued, so a capped
                // result holds exactly maxLogs nodes.
                if (visited.size() < maxLogs) queue.add(nb); else break;
            }

            if (visited.size() >= maxLogs) break;
            // 12 edge-diagonals (XZ 8 + vertical 4)
            for (int[] o : new int[][]{{1,1,0},{1,-1,0},{-1,1,0},{-1,-1,0},{1,0,1},{1,0,-1},{-1,0,1},{-1,0,-1},{0,1,1},{0,1,-1},{0,-1,1},{0,-1,-1}}) {
                Block nb = b.getWorld().getBlockAt(bx + o[0], by + o[1], bz + o[2]);
                Material nm = nb.getType();
                if (!isValidTreeMaterial(nm)) continue;
                if (!sameSpecies(originMat, nm)) continue;
                if (respectPlaced && isPlaced(nb)) continue;
                if (Math.abs(nb.getX() - ox) > maxRadius || Math.abs(nb.getZ() - oz) > maxRadius) continue;
                if (nb.getY() < (oy - maxHalfHeight) || nb.getY() > (oy + maxHalfHeight)) continue;
                long key = pack(nb); if (!visited.add(key)) continue;
                if (visited.size() >= maxLogs) break;
                queue.add(nb);
            }

            if (visited.size() >= maxLogs) break;
            // 8 body-diagonals (corners)
            for (int dx = -1; dx <= 1; dx += 2) {
                for (int dy = -1; dy <= 1; dy += 2) {
                    for (int dz = -1; dz <= 1; dz += 2) {
                        Block nb = b.getWorld().getBlockAt(bx + dx, by + dy, bz + dz);
                        Material nm = nb.getType();
                        if (!isValidTreeMaterial(nm)) continue;
                        if (!sameSpecies(originMat, nm)) continue;
                        if (respectPlaced && isPlaced(nb)) continue;
                        if (Math.abs(nb.getX() - ox) > maxRadius || Math.abs(nb.getZ() - oz) > maxRadius) continue;
                        if (nb.getY() < (oy - maxHalfHeight) || nb.getY() > (oy + maxHalfHeight)) continue;
                        long key = pack(nb); if (!visited.add(key)) continue;
                        if (visited.size() >= maxLogs) break;
                        queue.add(nb);
                    }
                }
            }
        }
        if (visited.isEmpty()) return null;
        // Base Y comes from the lowest trunk layer, falling back to the origin's Y
        BaseInfo bi = computeBaseInfo(origin, new DetectedTree(visited, oy, ox, oz));
        int grounded = (bi != null) ? bi.baseY : oy;
        return new DetectedTree(visited, grounded, ox, oz);
    }

    /**
     * Breaks a tree already found by detectTree. It trims the tree to maxLogs, queues its keys in
     * CAPITATOR_BREAKS and starts a timer that breaks perTick blocks every tick, paying XP per
     * batch.
     */
    private void startTreeCapitator(Player player, Block origin, Set<Long> preVisited, int baseY) {
        int maxLogs = Math.max(1, config.getTcMaxLogs());
        boolean respectPlaced = config.isTcRespectPlaced();

        Set<Long> visited = preVisited;
        if (visited == null || visited.isEmpty()) return;
        // When trimming, the surviving nodes follow the set's iteration order, not distance from
        // the origin.
        if (visited.size() > maxLogs) { ArrayList<Long> list = new ArrayList<>(visited); visited = new HashSet<>(list.subList(0, maxLogs)); }

        // The clicked block's XP is computed now, while it still holds its type: XP 3 with
        // multiplier 1.5 pays round(4.5) = 5. The event's own break removes that block, so when
        // the task reaches its key it is no longer tree material and is skipped, leaving this
        // initial award as its payment.
        long tmpInitialAward = 0L;
        double initMultiplier = Math.max(0.0, config.getTcXpMultiplier());
        Material originMat = origin.getType();
        if (isValidTreeMaterial(originMat) && !(respectPlaced && isPlaced(origin))) {
            long base = Math.max(0L, config.getXpFor(originMat));
            tmpInitialAward = (initMultiplier == 1.0) ? base : Math.max(0L, Math.round(base * initMultiplier));
        }
        long initialAward = tmpInitialAward;
        // Keys are added before the task starts, so break events at any target coordinate pay
        // nothing until the task finishes.
        CAPITATOR_BREAKS.addAll(visited);
        int perTick = Math.max(1, config.getTcMaxPerTick());
        // The tool is read once, so every block in the tree drops as if broken with the item held
        // at the first break.
        ItemStack tool = player.getInventory().getItemInMainHand();
        java.util.UUID playerId = player.getUniqueId();
        Set<Long> targetsSet = visited;

        // Each run handles at most perTick targets in list order. For example, 40 targets at 8 per
        // tick take five runs, and a sixth run removes the keys, starts leaf handling and cancels.
        new BukkitRunnable() {
            private final ArrayList<Long> targets = new ArrayList<>(targetsSet);
            private final Set<Long> leafCandidates = new HashSet<>();
            private int index = 0;
            private long carriedTotalXp = 0L;
            private boolean paidOrigin = false;

            @Override public void run() {
                // The finishing run also removes keys of targets that were skipped, so hand breaks
                // at those positions are handled normally afterwards.
                if (index >= targets.size()) {
                    try { CAPITATOR_BREAKS.removeAll(targets); } catch (Throwable ignored) {}
                    if (config.isTcLeafAccelEnabled() && !leafCandidates.isEmpty()) {
                        scheduleLeafAcceleration(origin, new ArrayList<>(leafCandidates));
                    }
                    cancel(); return;
                }
                // The multiplier is reread on each run, so a config change applies to later
                // batches.
                int processed = 0; long xpThisTick = 0L; double multiplier = Math.max(0.0, config.getTcXpMultiplier());
                if (!paidOrigin && initialAward > 0L) { xpThisTick += initialAward; paidOrigin = true; }
                while (index < targets.size() && processed < perTick) {
                    long key = targets.get(index++); int[] xyz = unpack(key);
                    Block blk = origin.getWorld().getBlockAt(xyz[0], xyz[1], xyz[2]);
                    Material beforeType = blk.getType();
                    // Blocks already gone or changed count toward perTick without paying.
                    if (!isValidTreeMaterial(beforeType)) { processed++; continue; }
                    if (!(config.isTcRespectPlaced() && isPlaced(blk))) {
                        try { blk.breakNaturally(tool); } catch (Throwable ignored) {}
                        // XP is paid only if the break actually turned the block into something
                        // other than tree material, using the type read before breaking.
                        Material afterType = blk.getType(); boolean harvested = !isValidTreeMaterial(afterType);
                        if (harvested) { long base = Math.max(0L, config.getXpFor(beforeType)); if (multiplier == 1.0) xpThisTick += base; else xpThisTick += Math.max(0L, Math.round(base * multiplier)); }
                    }
                    // Leaves are sampled around every processed position, harvested or not, and
                    // collected in a set so overlapping samples are not repeated.
                    sampleNearbyLeaves(blk, leafCandidates); processed++;
                }
                if (xpThisTick > 0L) {
                    long awardable = xpThisTick;
                    // The whole batch is checked against the same per-second window as single
                    // breaks. A batch that does not fit is dropped entirely, with no carry-over to
                    // later runs.
                    if (config.isAeRateLimitEnabled()) {
                        long sec = System.currentTimeMillis() / 1000L; Window w = rate.get(playerId);
                        if (w == null || w.sec != sec) { w = new Window(sec, 0L); rate.put(playerId, w); }
                        long max = Math.max(0L, config.getAeMaxXpPerSecond()); if (w.used + awardable > max) awardable = 0L; else w.used += awardable;
                    }
                    if (awardable > 0L) {
                        long before = xp.getTotalXp(playerId);
                        long total = xp.addXp(playerId, awardable); carriedTotalXp += awardable;
                        int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel()); int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, config.getMaxLevel());
                        if (config.isMsgActionbar()) { try { player.sendActionBar(Component.text("+" + awardable + " Forestry XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {} }
                        if (config.isMsgLevelupChat() && afterLvl > beforeLvl) { player.sendMessage("§6[Skills] §eForestry level up: §a" + beforeLvl + " §7→ §a" + afterLvl); }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Mushroom detection result
    private static final class DetectedMushroom { final Set<Long> nodes; final int baseY; final Material capType; DetectedMushroom(Set<Long> n,int y,Material cap){nodes=n;baseY=y;capType=cap;} }

    /**
     * Also used after breakNaturally: a target that is still one of these three materials earns
     * nothing.
     */
    public static boolean isMushroomMaterial(Material m) {
        return m == Material.MUSHROOM_STEM || m == Material.RED_MUSHROOM_BLOCK || m == Material.BROWN_MUSHROOM_BLOCK;
    }

    /**
     * Breadth-first over face neighbours only, limited by the exploration settings. The origin is
     * always in the result. Neighbours must be unplaced stems, or caps of the first colour met,
     * within maxRadius on X and Z and at most maxHeight above the origin, with no lower bound.
     * baseY is the lowest accepted stem; if no stem is reached, the result is null.
     */
    private DetectedMushroom detectMushroom(Block origin) {
        int maxBlocks = Math.max(1, explorationConfig.getGmMaxBlocks());
        int maxRadius = Math.max(1, explorationConfig.getGmMaxRadius());
        int maxHeight = Math.max(1, explorationConfig.getGmMaxHeight());
        int ox = origin.getX(); int oz = origin.getZ();

        Set<Long> visited = new HashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        visited.add(pack(origin)); queue.add(origin);
        Material capType = null; int baseY = Integer.MAX_VALUE;

        while (!queue.isEmpty() && visited.size() < maxBlocks) {
            Block b = queue.poll(); if (b == null) continue;
            if (Math.abs(b.getX() - ox) > maxRadius || Math.abs(b.getZ() - oz) > maxRadius) continue;
            int bx = b.getX(); int by = b.getY(); int bz = b.getZ();
            for (int[] o : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
                Block nb = b.getWorld().getBlockAt(bx + o[0], by + o[1], bz + o[2]);
                Material mt = nb.getType();
                boolean accept = false;
                if (mt == Material.MUSHROOM_STEM) {
                    if (isPlaced(nb)) accept = false; else { accept = true; if (nb.getY() < baseY) baseY = nb.getY(); }
                } else if (mt == Material.RED_MUSHROOM_BLOCK || mt == Material.BROWN_MUSHROOM_BLOCK) {
                    // The first cap block met fixes the colour, so a red cap touching a brown one
                    // is not pulled in.
                    if (isPlaced(nb)) accept = false; else { if (capType == null) capType = mt; accept = (mt == capType); }
                }
                if (!accept) continue;
                if (Math.abs(nb.getX() - ox) > maxRadius || Math.abs(nb.getZ() - oz) > maxRadius) continue;
                if (nb.getY() > origin.getY() + maxHeight) continue;
                long key = pack(nb); if (!visited.add(key)) continue;
                if (visited.size() < maxBlocks) queue.add(nb); else break;
            }
        }
        if (baseY == Integer.MAX_VALUE) return null;
        return new DetectedMushroom(visited, baseY, capType);
    }

    /**
     * Breaks the detected mushroom perTick blocks per tick, using the Forestry per-tick setting
     * and the exploration XP per block, and pays Foraging XP per batch. Unlike tree felling, it
     * has no initial award for the clicked block and no leaf pass.
     */
    private void startMushroomCapitator(Player player, Block origin, DetectedMushroom mush) {
        if (mush == null || mush.nodes.isEmpty()) return;
        CAPITATOR_BREAKS.addAll(mush.nodes);
        int perTick = Math.max(1, config.getTcMaxPerTick());
        long xpPerBlock = Math.max(0L, explorationConfig.getGmXpPerBlock());
        ItemStack tool = player.getInventory().getItemInMainHand();
        java.util.UUID playerId = player.getUniqueId();

        new BukkitRunnable() {
            private final ArrayList<Long> targets = new ArrayList<>(mush.nodes);
            private int index = 0; private long carried = 0L;
            @Override public void run() {
                if (index >= targets.size()) {
                    try { CAPITATOR_BREAKS.removeAll(targets); } catch (Throwable ignored) {}
                    cancel(); return;
                }
                int processed = 0; long xpThisTick = 0L;
                while (index < targets.size() && processed < perTick) {
                    long key = targets.get(index++); int[] xyz = unpack(key);
                    Block blk = origin.getWorld().getBlockAt(xyz[0], xyz[1], xyz[2]);
                    Material before = blk.getType();
                    if (!isMushroomMaterial(before)) { processed++; continue; }
                    // Placed blocks are skipped here only when the tree respect-placed setting is
                    // on. Detection has already left placed blocks out regardless.
                    if (isPlacedIfRespect(blk)) { processed++; continue; }
                    try { blk.breakNaturally(tool); } catch (Throwable ignored) {}
                    // With 2 XP per block and 30 blocks actually broken, 60 XP is paid over the
                    // runs.
                    Material after = blk.getType(); if (!isMushroomMaterial(after)) xpThisTick += xpPerBlock;
                    processed++;
                }
                if (xpThisTick > 0L) {
                    long before = foragingXp.getTotalXp(playerId); long total = foragingXp.addXp(playerId, xpThisTick); carried += xpThisTick;
                    if (foragingConfig.isMsgActionbar()) { try { player.sendActionBar(Component.text("+" + xpThisTick + " " + foragingConfig.getDisplayName() + " XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {} }
                    // Levels are compared only when chat messages are on, since nothing else in
                    // this task uses them.
                    if (foragingConfig.isMsgLevelupChat()) { int beforeLvl = ProfessionXpCurve.levelFromTotalXp(before, foragingConfig.getMaxLevel()); int afterLvl = ProfessionXpCurve.levelFromTotalXp(total, foragingConfig.getMaxLevel()); if (afterLvl > beforeLvl) { player.sendMessage("§6[Skills] §e" + foragingConfig.getDisplayName() + " level up: §a" + beforeLvl + " §7→ §a" + afterLvl); } }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Collects non-persistent leaves around a broken block
    private void sampleNearbyLeaves(Block center, Set<Long> out) {
        // Scans a box of (2r+1) by (2v+1) by (2r+1) around center, so r 2 and v 1 give 75 lookups
        // per target. Both at 0 disables sampling, while one at 0 still scans a flat layer or a
        // vertical column.
        int r = Math.max(0, config.getTcLeafSampleRadius());
        int v = Math.max(0, config.getTcLeafSampleVertical());
        if (r == 0 && v == 0) return;
        for (int dy = -v; dy <= v; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    Block b = center.getRelative(dx, dy, dz);
                    org.bukkit.block.data.BlockData data = b.getBlockData();
                    if (data instanceof org.bukkit.block.data.type.Leaves l) {
                        // Only non-persistent leaves are kept, the kind the game lets decay once
                        // no log supports them.
                        if (!l.isPersistent()) out.add(pack(b));
                    }
                }
            }
        }
    }

    // Re-applies leaf data with physics, a few leaves per run, for a limited number of runs
    private void scheduleLeafAcceleration(Block origin, ArrayList<Long> leafTargets) {
        // Runs every 2 ticks after a 2-tick delay, and ticks counts runs. A duration of 5 with 10
        // leaves per run covers at most 50 leaves over about 10 game ticks, and the rest are left
        // alone.
        if (leafTargets.isEmpty()) return;
        int perTick = Math.max(1, config.getTcLeafPerTick());
        int maxTicks = Math.max(1, config.getTcLeafDurationTicks());
        new BukkitRunnable() {
            int idx = 0; int ticks = 0;
            @Override public void run() {
                if (idx >= leafTargets.size() || ticks >= maxTicks) { cancel(); return; }
                int processed = 0;
                while (idx < leafTargets.size() && processed < perTick) {
                    long key = leafTargets.get(idx++); int[] xyz = unpack(key);
                    Block b = origin.getWorld().getBlockAt(xyz[0], xyz[1], xyz[2]);
                    org.bukkit.block.data.BlockData data = b.getBlockData();
                    if (data instanceof org.bukkit.block.data.type.Leaves l) {
                        if (!l.isPersistent()) {
                            // Writes the leaf's own data back with physics applied, which triggers
                            // block updates at that position. Leaves that became persistent since
                            // sampling are skipped.
                            try { b.setBlockData(data, true); } catch (Throwable ignored) {}
                        }
                    }
                    processed++;
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * A null tracker means nothing counts as placed.
     */
    private boolean isPlaced(Block b) { return placedTracker != null && placedTracker.isPlaced(b); }
    /**
     * Ties placed checks to the tree respect-placed setting, including during mushroom felling.
     */
    private boolean isPlacedIfRespect(Block b) { return config.isTcRespectPlaced() && isPlaced(b); }
    private boolean hasFoliageNear(Block center) { return hasTreeContext(center, 2, 1); }

    private int computeBaseY(Block start) {
        int searchDepth = 8;
        int maxBreadth = 24;
        Set<Long> visited = new HashSet<>();
        Queue<Block> q = new ArrayDeque<>();
        q.add(start); visited.add(pack(start));
        int minY = start.getY();
        int depth = 0;
        while (!q.isEmpty() && depth < searchDepth && visited.size() <= maxBreadth) {
            int layer = q.size(); boolean any = false;
            for (int i = 0; i < layer; i++) {
                Block b = q.poll(); if (b == null) continue;
                Block below = b.getRelative(org.bukkit.block.BlockFace.DOWN);
                if (isValidTreeMaterial(below.getType()) && !isPlacedIfRespect(below)) {
                    if (below.getY() < minY) minY = below.getY();
                    if (visited.add(pack(below))) { q.add(below); any = true; }
                    for (org.bukkit.block.BlockFace face : new org.bukkit.block.BlockFace[]{org.bukkit.block.BlockFace.NORTH, org.bukkit.block.BlockFace.SOUTH, org.bukkit.block.BlockFace.EAST, org.bukkit.block.BlockFace.WEST}) {
                        Block nb = below.getRelative(face);
                        if (!isValidTreeMaterial(nb.getType())) continue;
                        if (isPlacedIfRespect(nb)) continue;
                        if (visited.add(pack(nb))) q.add(nb);
                    }
                }
            }
            if (!any) break;
            depth++;
        }
        return minY;
    }

    /**
     * Uses the tracker's packing, so keys here match those read back by isPlaced lookups and
     * stored in CAPITATOR_BREAKS.
     */
    private static long pack(Block b) { return PlacedBlockTracker.pack(b.getX(), b.getY(), b.getZ()); }
    /**
     * Reads the key as x in the 26 bits from bit 38, z in the 26 bits from bit 12 and y in the low
     * 12 bits, sign-extending each field. A y field of 4095 has bit 11 set and becomes -1.
     */
    private static int[] unpack(long packed) {
        int x = (int)((packed >> 38) & ((1 << 26) - 1));
        int z = (int)((packed >> 12) & ((1 << 26) - 1));
        int y = (int)(packed & ((1 << 12) - 1));
        if ((x & (1 << 25)) != 0) x |= 0xFC000000; if ((z & (1 << 25)) != 0) z |= 0xFC000000; if ((y & (1 << 11)) != 0) y |= 0xFFFFF000;
        return new int[]{x, y, z};
    }

    /**
     * One player's rate window: sec is the wall-clock second it belongs to, and used is the XP
     * already paid within it.
     */
    static final class Window { final long sec; long used; Window(long s, long u) { sec = s; used = u; } }
}
