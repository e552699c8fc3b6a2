package com.cyvivik.skills;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubPlayer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MiningTest {
    @TempDir
    Path dir;

    /** Sets the block at (x, 64, 0) and breaks it as the server does: the event, then air unless cancelled. */
    static void mine(TestServer t, Player p, int x, Material m, boolean cancelled) {
        Block b = t.world.getBlockAt(x, 64, 0);
        // A null material breaks whatever is already at the spot, as callers do after place or
        // crop.
        if (m != null) b.setType(m);
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        // Setting the flag before dispatch stands for another handler having cancelled the break.
        e.setCancelled(cancelled);
        if (!t.server.getPluginManager().callEvent(e).isCancelled()) b.setType(Material.AIR);
    }

    static void mine(TestServer t, Player p, int x, Material m) { mine(t, p, x, m, false); }

    /** Places a block at (x, 64, 0) as the server does: the block is set, then the event, undone when cancelled. */
    static void place(TestServer t, Player p, int x, Material m, boolean cancelled) {
        Block b = t.world.getBlockAt(x, 64, 0);
        // The state is taken before the type changes, so a cancelled placement can be rolled back
        // to it.
        BlockState before = b.getState();
        b.setType(m);
        BlockPlaceEvent e = new BlockPlaceEvent(b, before, new ItemStack(m), p, EquipmentSlot.HAND);
        e.setCancelled(cancelled);
        // update(true) forces the old type back onto the block.
        if (t.server.getPluginManager().callEvent(e).isCancelled()) before.update(true);
    }

    /**
     * Unlike FishingHuntingTest.edit, this takes a single pair and does not reload; it fails when
     * the searched text is missing.
     */
    static void edit(TestServer t, String file, String from, String to) throws Exception {
        String text = t.file(file);
        assertTrue(text.contains(from), from);
        t.write(file, text.replace(from, to));
    }

    static StubPlayer miner(TestServer t, Material tool) {
        // Every miner in one server has the same name.
        StubPlayer p = t.player("Steve");
        p.getInventory().setItemInMainHand(new ItemStack(tool));
        return p;
    }

    @Test
    void pickaxeBlocksPayTheirOverrideOrThePickaxeDefaultAndTheLevelUpIsAnnounced() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = miner(t, Material.IRON_PICKAXE);
            mine(t, p, 0, Material.COAL_ORE);
            mine(t, p, 1, Material.GRANITE);
            // Coal ore pays 8 and granite 5, making 13.
            assertEquals(13, t.xp(p, "mining"));
            mine(t, p, 2, Material.DIAMOND_ORE);
            // The first diamond ore brings 53 XP and no level-up; the second brings 93 and
            // announces level 2, so that step lies above 53 and at most 93.
            assertEquals(List.of(), p.getMessages());
            mine(t, p, 3, Material.DIAMOND_ORE);
            assertEquals(93, t.xp(p, "mining"));
            assertEquals(List.of("§6[Skills] §eMining level up: §a1 §7→ §a2"), p.getMessages());
            // The uncancelled break left air.
            assertTrue(t.world.getBlockAt(3, 64, 0).isEmpty());

            edit(t, "mining.yml", "gain_actionbar: false", "gain_actionbar: true");
            t.command(t.server.getConsoleSender(), "rsr");
            mine(t, p, 4, Material.COAL_ORE);
            // With gain_actionbar on, the coal break shows +8 on the action bar and adds no chat
            // message.
            assertEquals(List.of(Component.text("+8 Mining XP", NamedTextColor.GREEN)), p.getActionBars());
            assertEquals(1, p.getMessages().size());
        }
    }

    @Test
    void breaksThatPayNothing() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = miner(t, Material.WOODEN_SHOVEL);
            // A shovel on ore pays nothing, and so does dirt broken with a shovel or a pickaxe; a
            // cancelled break and creative or spectator breaks pay nothing too.
            mine(t, p, 0, Material.DIAMOND_ORE);
            mine(t, p, 0, Material.DIRT);
            p.getInventory().setItemInMainHand(new ItemStack(Material.STONE_PICKAXE));
            mine(t, p, 0, Material.DIRT);
            mine(t, p, 0, Material.DIAMOND_ORE, true);
            p.setGameMode(GameMode.CREATIVE);
            mine(t, p, 0, Material.DIAMOND_ORE);
            p.setGameMode(GameMode.SPECTATOR);
            mine(t, p, 0, Material.DIAMOND_ORE);
            p.setGameMode(GameMode.SURVIVAL);
            place(t, p, 0, Material.IRON_ORE, false);
            // The ore the player placed breaks for nothing.
            mine(t, p, 0, null);
            assertEquals(0, t.xp(p, "mining"));
            // the mark went with the broken block: ore at the same spot later pays
            mine(t, p, 0, Material.IRON_ORE);
            assertEquals(12, t.xp(p, "mining"));

            // Turns on the rate limit with a cap of 45 XP per second.
            edit(t, "mining.yml", "enabled: false\n      max_xp_per_second: 250", "enabled: true\n      max_xp_per_second: 45");
            t.command(t.server.getConsoleSender(), "rsr");
            while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(5);
            for (int i = 0; i < 6; i++) mine(t, p, 0, Material.COAL_ORE);
            // Five coal ores pay 40; a sixth would reach 48, over the cap of 45, so it is held
            // back.
            assertEquals(12 + 40, t.xp(p, "mining"));
        }
    }

    @Test
    void silkTouchAndFortuneMultiplyOnlyWhenEnabled() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = miner(t, Material.DIAMOND_PICKAXE);
            ItemStack silk = new ItemStack(Material.DIAMOND_PICKAXE);
            silk.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
            p.getInventory().setItemInMainHand(silk);
            // Silk touch changes nothing while its multiplier is disabled, so diamond ore pays its
            // 40.
            mine(t, p, 0, Material.DIAMOND_ORE);
            assertEquals(40, t.xp(p, "mining"));

            // Each edit finds its block by the enabled line followed by the keys below it: the
            // first enables the silk touch multiplier at 0.5, the second the Fortune bonus at 0.25
            // per level capped at 0.5.
            edit(t, "mining.yml", "enabled: false\n        multiplier: 1.0", "enabled: true\n        multiplier: 0.5");
            edit(t, "mining.yml", "enabled: false\n        per_level: 0.0\n        max: 0.0", "enabled: true\n        per_level: 0.25\n        max: 0.5");
            t.command(t.server.getConsoleSender(), "rsr");
            mine(t, p, 0, Material.IRON_ORE); // 12 * 0.5
            assertEquals(46, t.xp(p, "mining"));
            ItemStack fortune = new ItemStack(Material.DIAMOND_PICKAXE);
            fortune.addUnsafeEnchantment(Enchantment.FORTUNE, 1);
            p.getInventory().setItemInMainHand(fortune);
            mine(t, p, 0, Material.COAL_ORE); // floor(8 * 1.25)
            assertEquals(56, t.xp(p, "mining"));
            // Level 3 would give 0.75, which the cap cuts to 0.5, so diamond ore pays 60 and the
            // total reaches 116.
            fortune.addUnsafeEnchantment(Enchantment.FORTUNE, 3);
            mine(t, p, 0, Material.DIAMOND_ORE); // 40 * (1 + min(0.75, 0.5))
            assertEquals(116, t.xp(p, "mining"));
        }
    }

    @Test
    void autoGenerateWritesTheMineableMaterialsOnStart() throws Exception {
        // Uses try-finally rather than try-with-resources because restart replaces t, and a
        // resource variable cannot be reassigned.
        TestServer t = TestServer.start(dir);
        try {
            edit(t, "mining.yml", "auto_generate:\n        enabled: false", "auto_generate:\n        enabled: true");
            // Auto-generation runs on start, so a restart, not rsr, applies it.
            t = t.restart();
            YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(t.data, "mining.yml"));
            String m = "mining.xp.overrides.materials.";
            assertEquals(List.of(1L, 8L, 5L, 3L, 3L), List.of(y.getLong(m + "STONE"), y.getLong(m + "COAL_ORE"), y.getLong(m + "GRANITE"),
                    y.getLong(m + "DIRT"), y.getLong(m + "GRAVEL")));
            // disable_after_run, true in the shipped file, switched the option back off after the
            // run.
            assertFalse(y.getBoolean("mining.xp.overrides.auto_generate.enabled"));

            // RESET_ALL rewrites entries already present, so STONE goes from 1 to 5 and COAL_ORE
            // from 8 to 5; with disable_after_run false, the option stays on.
            edit(t, "mining.yml", "enabled: false\n        mode: MISSING_ONLY\n        disable_after_run: true",
                    "enabled: true\n        mode: RESET_ALL\n        disable_after_run: false");
            t = t.restart();
            y = YamlConfiguration.loadConfiguration(new File(t.data, "mining.yml"));
            assertEquals(List.of(5L, 5L, 3L), List.of(y.getLong(m + "STONE"), y.getLong(m + "COAL_ORE"), y.getLong(m + "DIRT")));
            assertTrue(y.getBoolean("mining.xp.overrides.auto_generate.enabled"));
            StubPlayer p = miner(t, Material.IRON_PICKAXE);
            mine(t, p, 0, Material.STONE);
            // The regenerated value is what the server pays, so stone gives 5.
            assertEquals(5, t.xp(p, "mining"));
        } finally {
            t.close();
        }
    }

    /**
     * Packs a position the way the mark keys are expected to be built: y in the low 12 bits, z
     * from bit 12, x from bit 38, written in base 36. key(1, 64, 0), for example, is 2^38 + 64 in
     * base 36.
     */
    static String key(int x, int y, int z) { return Long.toString(((long) x << 38) | ((long) z << 12) | y, 36); }

    @Test
    void placedBlocksThatASkillRewardsAreMarkedAndKeptOverARestart() throws Exception {
        TestServer t = TestServer.start(dir);
        try {
            StubPlayer p = miner(t, Material.IRON_PICKAXE);
            // Stone, oak log and dandelion are rewarded by a skill and get marked; oak planks are
            // not; the cancelled coal ore placement is rolled back and left unmarked.
            place(t, p, 1, Material.STONE, false);
            place(t, p, 2, Material.OAK_LOG, false);
            place(t, p, 3, Material.DANDELION, false);
            place(t, p, 4, Material.OAK_PLANKS, false);
            place(t, p, 5, Material.COAL_ORE, true);
            // a two-block placement into air, as a door or a tall plant: both blocks are marked
            List<BlockState> air = List.of(t.world.getBlockAt(6, 64, 0).getState(), t.world.getBlockAt(6, 65, 0).getState());
            air.forEach(s -> s.getBlock().setType(Material.STONE));
            // Both blocks of a multi-place event get marked.
            t.server.getPluginManager().callEvent(new BlockMultiPlaceEvent(air, new ItemStack(Material.STONE), p));
            t = t.restart();
            YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(t.data, "placed_blocks.yml"));
            // The marks for the main world are listed under the key world.
            assertEquals(Set.of(key(1, 64, 0), key(2, 64, 0), key(3, 64, 0), key(6, 64, 0), key(6, 65, 0)), Set.copyOf(y.getStringList("world")));
            p = miner(t, Material.IRON_PICKAXE);
            mine(t, p, 1, Material.STONE);
            // The mark survived the restart, so the placed stone pays nothing, while the coal ore
            // whose placement was cancelled pays 8.
            assertEquals(0, t.xp(p, "mining"));
            mine(t, p, 5, Material.COAL_ORE);
            assertEquals(8, t.xp(p, "mining"));
        } finally {
            t.close();
        }
    }

    @Test
    void autosaveWritesTheMarksEveryPeriodAndOverridesOnlyScopeMarksOverriddenMaterials() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = miner(t, Material.IRON_PICKAXE);
            File file = new File(t.data, "placed_blocks.yml");
            place(t, p, 1, Material.GRANITE, false);
            // 300 * 20 ticks is 300 seconds at 20 ticks a second; one tick short of that, nothing
            // has been saved yet.
            t.server.tick(300 * 20 - 1);
            assertFalse(file.exists());
            t.server.tick();
            assertEquals(List.of(key(1, 64, 0)), YamlConfiguration.loadConfiguration(file).getStringList("world"));
            mine(t, p, 1, null);
            // Once the placed granite is broken, the next save writes an empty list.
            t.server.tick(300 * 20);
            assertEquals(List.of(), YamlConfiguration.loadConfiguration(file).getStringList("world"));

            // Under OVERRIDES_ONLY the placed granite pays 5 while the placed stone pays nothing,
            // so in this scope only the stone is marked.
            edit(t, "mining.yml", "placed_scope: MINEABLE_TAGS", "placed_scope: OVERRIDES_ONLY");
            t.command(t.server.getConsoleSender(), "rsr");
            place(t, p, 2, Material.GRANITE, false);
            place(t, p, 3, Material.STONE, false);
            mine(t, p, 2, null);
            mine(t, p, 3, null);
            assertEquals(5, t.xp(p, "mining"));
        }
    }
}
