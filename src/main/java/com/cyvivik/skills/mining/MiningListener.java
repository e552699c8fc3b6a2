/*
 * Awards Mining XP when a player breaks a block, reacting to each non-cancelled break after other
 * handlers have run. A block qualifies if it is tagged pickaxe-mineable or resolves to an Oraxen
 * id, found through OraxenBridge first and then a local reflective lookup. Creative and spectator
 * players and tracked player-placed blocks are filtered out. The base award comes from
 * MiningConfig (or the Oraxen whitelist entry), is zeroed without a pickaxe when the correct tool
 * is required, and is scaled by Silk Touch and Fortune. A per-player per-second cap kept in the
 * rate map is then applied, and the gain goes to MiningXpManager, with action-bar and level-up
 * feedback computed through ProfessionXpCurve.
 */
package com.cyvivik.skills.mining;

import com.cyvivik.core.xp.ProfessionXpCurve;
import com.cyvivik.skills.antiabuse.PlacedBlockTracker;
import com.cyvivik.skills.mining.worldgen.OraxenBridge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * All fields except the rate map are final and set in the constructor.
 */
public final class MiningListener implements Listener {

    private final JavaPlugin plugin;
    private final MiningConfig config;
    private final MiningXpManager xp;
    /**
     * Captured once at construction, so enabling or disabling Oraxen afterwards is not seen by
     * this listener.
     */
    private final boolean oraxenAvailable;
    /**
     * When null the player-placed check is skipped entirely and such blocks can earn XP.
     */
    private final PlacedBlockTracker placedTracker; // may be null

    // Rate limit state per player: current second + used XP in this second
    static final class Window {
        /**
         * Epoch second this window counts for; a break in any other second replaces the window
         * with a fresh one.
         */
        final long sec;
        long used;
        Window(long sec, long used) { this.sec = sec; this.used = used; }
    }
    /**
     * One window per player UUID, read and written only by onBlockBreak.
     */
    private final Map<UUID, Window> rate = new HashMap<>();

    public MiningListener(JavaPlugin plugin, MiningConfig config, MiningXpManager xp, PlacedBlockTracker placedTracker) {
        this.plugin = plugin;
        this.config = config;
        this.xp = xp;
        this.placedTracker = placedTracker;
        this.oraxenAvailable = plugin.getServer().getPluginManager().isPluginEnabled("Oraxen");
    }

    /**
     * MONITOR with ignoreCancelled means the outcome of other plugins is final here and cancelled
     * breaks never award XP.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
    if (!config.isEnabled()) return;

    Player player = event.getPlayer();
    Block block = event.getBlock();

    // Anti-Exploit: ignore specific game modes
    GameMode gm = player.getGameMode();
    // Each ignored game mode is a separate toggle; survival and adventure always continue.
    if ((config.isAeIgnoreCreative() && gm == GameMode.CREATIVE)
        || (config.isAeIgnoreSpectator() && gm == GameMode.SPECTATOR)) {
        return;
    }

    // Determine if block is pickaxe-mineable natively; also check for an Oraxen id
        boolean pickaxeBlock = Tag.MINEABLE_PICKAXE.isTagged(block.getType());
        String oxId = null;
        MiningConfig.OraxenCfg oraxenCfg = config.getOraxen();
        // Both the config flag and the running plugin are required; otherwise oxId stays null and
        // only the vanilla pickaxe tag can qualify the block.
        if (oraxenCfg.enabled && oraxenAvailable) {
            // Primary: resolve the id through the Oraxen bridge
            try {
                // Any Throwable from the bridge is swallowed so resolution falls through to the
                // reflective lookup below.
                oxId = OraxenBridge.getId(block);
            } catch (Throwable ignored) { oxId = null; }
            // Fallback: reflect Oraxen API directly
            if (oxId == null) {
                oxId = tryGetOraxenId(block);
            }
            // Lower-cased with Locale.ROOT so the whitelist lookup uses a locale-independent key.
            if (oxId != null) oxId = oxId.toLowerCase(Locale.ROOT);
        }

        // If neither pickaxe-mineable nor an Oraxen id, bail early
        if (!pickaxeBlock && oxId == null) return;

        // Checked before any XP math, so a placed block earns nothing whatever tool or
        // enchantments are used.
        if (config.isAeIgnorePlayerPlaced() && placedTracker != null && placedTracker.isPlaced(block)) {
            if (config.isDebug()) {
                try { plugin.getLogger().fine("[Mining] Skipping XP: player-placed block at " + block.getLocation() + (oxId != null ? (" (Oraxen ID: "+oxId+")") : "")); } catch (Throwable ignored) {}
            }
            // Clean up tracker entry to avoid unbounded growth
            placedTracker.unmark(block);
            // After unmarking, a later block broken at the same position is no longer treated as
            // placed.
            return;
        }

    PlayerInventory inv = player.getInventory();
    ItemStack main = inv.getItemInMainHand();
    boolean usingPick = isPickaxe(main);

        // Stays 0 when no branch sets it, and a zero award skips everything from the multiplier
        // step on.
        long award = 0L;

        boolean requireCorrectTool = config.isRequireCorrectTool();
        MiningConfig.ToolType requiredType = null;
        // Only compute XP for supported types: pickaxe blocks and whitelisted Oraxen ids
    if (oxId != null) {
            boolean allowed = false;
            MiningConfig.OraxenBlockCfg bc = oraxenCfg.blocks.get(oxId);
            if (config.isDebug()) {
                try { plugin.getLogger().fine("[Mining][debug] block=" + block.getType() + ", oraxenId=" + oxId + ", whitelistMatched=" + (bc != null)); } catch (Throwable ignored) {}
            }
            if (bc != null) { allowed = true; requiredType = bc.tool; award = bc.xp; }
            if (!allowed) return; // whitelist intercepts non-whitelisted Oraxen ids
            // Shovel-tool Oraxen blocks are not handled by Mining
            if (requiredType == MiningConfig.ToolType.SHOVEL) {
                return; // unsupported tool for Oraxen in Mining whitelist
            }
        } else if (pickaxeBlock) {
            // Pickaxe-mineable blocks require a pickaxe
            requiredType = MiningConfig.ToolType.PICKAXE;
            // The configured XP may be 0 for a tagged material, which again grants nothing.
            award = config.getXpFor(block.getType(), MiningConfig.ToolType.PICKAXE);
        }

        // Enforce correct tool if enabled (pickaxe-only for natives and Oraxen whitelist here)
        if (requireCorrectTool && requiredType == MiningConfig.ToolType.PICKAXE) {
            // Zeroing instead of returning lets the award > 0 check below skip the rest.
            if (!usingPick) award = 0L;
        }

        if (award > 0) {
            // Apply Multipliers (Silk Touch / Fortune)
            double multiplier = 1.0;
            if (main != null) {
                MiningConfig.MultipliersCfg mc = config.getMultipliers();
                if (mc.silkTouchEnabled && main.containsEnchantment(Enchantment.SILK_TOUCH)) {
                    // A negative configured multiplier is treated as 0, which drops the award to
                    // nothing.
                    multiplier *= Math.max(0.0, mc.silkTouchMultiplier);
                }
                if (mc.fortuneEnabled && main.containsEnchantment(Enchantment.FORTUNE)) {
                    // Fortune bonus is level × per-level, capped at fortuneMax, and both are
                    // floored at 0; e.g. level 3, 0.1 per level, max 0.25 gives add 0.25 and
                    // multiplier 1.25. Silk Touch and Fortune multiply together if both are
                    // present.
                    int level = Math.max(0, main.getEnchantmentLevel(Enchantment.FORTUNE));
                    double add = Math.min(Math.max(0.0, mc.fortuneMax),
                            Math.max(0.0, level * mc.fortunePerLevel));
                    multiplier *= (1.0 + add);
                }
            }
            long adjusted = award;
            if (multiplier != 1.0) {
                // Floored to whole XP: award 10 at 1.25 gives 12, and award 3 at 0.5 gives 1.
                adjusted = (long) Math.floor(award * multiplier);
                if (adjusted < 0) adjusted = 0;
            }

            // Anti-Exploit: Rate Limiting (per second)
            long gainUnits = adjusted; // XP in whole units
            if (config.isAeRateLimitEnabled()) {
                // Windows follow wall-clock seconds, so a burst split across a second boundary
                // gets two full caps.
                long sec = System.currentTimeMillis() / 1000L;
                UUID id = player.getUniqueId();
                Window w = rate.get(id);
                if (w == null || w.sec != sec) {
                    w = new Window(sec, 0);
                    rate.put(id, w);
                }
                // A negative cap is treated as 0, which blocks every positive gain.
                long max = Math.max(0, config.getAeMaxXpPerSecond());
                // An over-cap gain is dropped whole and not counted. With cap 50 and 40 used, a
                // gain of 15 is rejected, but a later gain of 10 in the same second still fits.
                if (w.used + gainUnits > max) {
                    return; // drop gain if exceeding the per-second cap
                }
                w.used += gainUnits;
            }

            // Levels are derived from the totals before and after the add, both limited by the
            // configured max level, so reaching the cap stops further level-up messages.
            long before = xp.getTotalXp(player.getUniqueId());
            long after = xp.addXp(player.getUniqueId(), gainUnits);
            int lvlBefore = ProfessionXpCurve.levelFromTotalXp(before, config.getMaxLevel());
            int lvlAfter = ProfessionXpCurve.levelFromTotalXp(after, config.getMaxLevel());

            if (config.isMsgActionbar()) {
                // Send failures are ignored so feedback can never interrupt the break.
                try { player.sendActionBar(Component.text("+" + gainUnits + " Mining XP", NamedTextColor.GREEN)); } catch (Throwable ignored) {}
            }
            if (config.isMsgLevelupChat() && lvlAfter > lvlBefore) {
                // Only sent when the level actually rises; a multi-level jump is shown as a single
                // old → new message.
                player.sendMessage("§6[Skills] §eMining level up: §a" + lvlBefore + " §7→ §a" + lvlAfter);
            }
        }
    }

    /**
     * Matches any material whose name ends in _PICKAXE; null or an empty hand gives false.
     */
    private static boolean isPickaxe(ItemStack item) {
        if (item == null) return false;
        String t = item.getType().name();
        return t.endsWith("_PICKAXE");
    }

    /**
     * Matches any material whose name ends in _SHOVEL; null gives false.
     */
    private static boolean isShovel(ItemStack item) {
        if (item == null) return false;
        String t = item.getType().name();
        return t.endsWith("_SHOVEL");
    }

    /** Try to resolve an Oraxen custom id if the block belongs to Oraxen. */
    private String tryGetOraxenId(Block block) {
        // The four reflective lookups run in order and the first non-empty string wins.
        // NoSuchMethodException on a step moves to the next, while any other Throwable (missing
        // class, invocation error) ends the whole lookup with null.
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            // 1) Prefer: isOraxenBlock(Block) -> Boolean, then getID(Block) -> String
            try {
                Method isM = api.getMethod("isOraxenBlock", Block.class);
                Object isO = isM.invoke(null, block);
                // Only an explicit false stops early; true or a non-Boolean result still proceeds
                // to the id lookups.
                if (isO instanceof Boolean b && !b) return null; // definitively not Oraxen
            } catch (NoSuchMethodException ignored) { /* continue */ }

            // 2) getID(Block) -> String
            try {
                Method getIdBlock = api.getMethod("getID", Block.class);
                Object idO = getIdBlock.invoke(null, block);
                // An empty string counts as no id, so the next strategy is tried.
                if (idO instanceof String s && !s.isEmpty()) return s;
            } catch (NoSuchMethodException ignored) { /* try next */ }

            // 3) getOraxenBlock(Block) -> CustomBlock-like object, then attempt common getters
            try {
                Method getOraxenBlock = api.getMethod("getOraxenBlock", Block.class);
                Object ob = getOraxenBlock.invoke(null, block);
                if (ob != null) {
                    // Common getter candidates
                    for (String name : new String[]{"getId", "getItemID", "getName"}) {
                        try {
                            Method m = ob.getClass().getMethod(name);
                            Object v = m.invoke(ob);
                            if (v instanceof String s && !s.isEmpty()) return s;
                        } catch (NoSuchMethodException ignored) { /* continue */ }
                    }
                }
            } catch (NoSuchMethodException ignored) { /* continue */ }

            // 4) getID(Location) overload
            try {
                Method getIdLoc = api.getMethod("getID", Location.class);
                // Last resort using the block's location instead of the block.
                Object idO = getIdLoc.invoke(null, block.getLocation());
                if (idO instanceof String s && !s.isEmpty()) return s;
            } catch (NoSuchMethodException ignored) { /* none available */ }

            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}
