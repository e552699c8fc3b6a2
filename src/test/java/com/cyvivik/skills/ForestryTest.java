/*
 * Checks forestry XP and the capitator that fells trees and giant mushrooms, by firing break and
 * place events on a stub world and advancing server ticks. tree builds an oak on grass, lumberjack
 * gives the player an axe, and breakBlock copies a server's break. Felling is not finished inside
 * the break event, so the tests tick the server before checking the rest of the trunk. An oak log
 * pays 6 forestry XP here, while giant mushrooms pay foraging instead.
 */
package com.cyvivik.skills;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubPlayer;
import stubs.server.StubWorld;

import java.nio.file.Path;

import static org.bukkit.Material.AIR;
import static org.bukkit.Material.OAK_LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ForestryTest {
    @TempDir
    Path dir;

    /** A block break as a server runs it: the event, then the block turns to air unless a handler cancelled it. */
    static void breakBlock(TestServer t, Player p, Block b) {
        // The block becomes air only when no handler cancelled the event, as a real break would
        // leave it.
        if (!t.server.getPluginManager().callEvent(new BlockBreakEvent(b, p)).isCancelled()) b.setType(AIR);
    }

    /** An oak on grass: logs at y 65..69, a 5x5x3 crown of leaves at y 68..70. */
    static void tree(StubWorld w, int x, int z) {
        // Grass at y 64 under the whole 5x5 footprint grounds the trunk.
        w.fill(x - 2, 64, z - 2, x + 2, 64, z + 2, Material.GRASS_BLOCK);
        w.fill(x - 2, 68, z - 2, x + 2, 70, z + 2, Material.OAK_LEAVES);
        // Logs are filled last, so they replace the leaves at y 68 and 69 and the crown surrounds
        // the top two logs.
        w.fill(x, 65, z, x, 69, z, OAK_LOG);
    }

    static StubPlayer lumberjack(TestServer t) {
        StubPlayer p = t.player("Alex");
        p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        return p;
    }

    static Material type(StubWorld w, int x, int y, int z) { return w.getBlockAt(x, y, z).getType(); }

    @Test
    void logAmongLeavesPaysItsXpOnlyWithAnAxe() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = lumberjack(t);
            tree(t.world, 0, 0);
            // y 67 is the third log, above the bottom two, so it pays 6 but starts no felling and
            // the logs at 66 and 68 remain.
            breakBlock(t, p, t.world.getBlockAt(0, 67, 0));
            t.server.tick(5);
            assertEquals(6, t.xp(p, "forestry"));
            assertEquals(OAK_LOG, type(t.world, 0, 66, 0));
            assertEquals(OAK_LOG, type(t.world, 0, 68, 0));

            t.world.fill(20, 64, 20, 20, 64, 20, Material.GRASS_BLOCK);
            t.world.fill(20, 65, 20, 20, 65, 20, OAK_LOG);
            // A lone log on grass with no leaves around it pays nothing.
            breakBlock(t, p, t.world.getBlockAt(20, 65, 20));
            p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            // A pickaxe on a log among leaves pays nothing either, so the total stays at 6.
            breakBlock(t, p, t.world.getBlockAt(0, 68, 0));
            t.server.tick(5);
            assertEquals(6, t.xp(p, "forestry"));
        }
    }

    @Test
    void capitatorFellsTheTreeOverTheNextTicksAndSparesAnotherSpecies() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = lumberjack(t);
            tree(t.world, 0, 0);
            // A birch trunk right beside the oak must survive the felling.
            t.world.fill(1, 65, 0, 1, 69, 0, Material.BIRCH_LOG);
            breakBlock(t, p, t.world.getBlockAt(0, 65, 0));
            // Straight after the break the upper trunk still stands; a single tick fells it.
            assertEquals(OAK_LOG, type(t.world, 0, 69, 0));
            t.server.tick();
            for (int y = 65; y <= 69; y++) {
                assertEquals(AIR, type(t.world, 0, y, 0));
                assertEquals(Material.BIRCH_LOG, type(t.world, 1, y, 0));
            }
            // Five oak logs at 6 XP each give 30.
            assertEquals(30, t.xp(p, "forestry"));
        }
    }

    @Test
    void capitatorLeavesAPlacedLogAndTheTrunkAboveIt() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = lumberjack(t);
            tree(t.world, 0, 0);
            Block placed = t.world.getBlockAt(0, 67, 0);
            // The block at 67 is already an oak log from tree, so this event only records it as
            // placed; felling stops below it.
            t.server.getPluginManager().callEvent(new BlockPlaceEvent(placed, placed.getState(), new ItemStack(OAK_LOG), p, EquipmentSlot.HAND));
            breakBlock(t, p, t.world.getBlockAt(0, 65, 0));
            t.server.tick(5);
            assertEquals(AIR, type(t.world, 0, 66, 0));
            for (int y = 67; y <= 69; y++) assertEquals(OAK_LOG, type(t.world, 0, y, 0));
            // Only the logs at 65 and 66 pay, 2 x 6 = 12.
            assertEquals(12, t.xp(p, "forestry"));
        }
    }

    @Test
    void multiplierScalesEachLogAndLeafDecayUpdatesNonPersistentLeaves() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // The second replace finds the leaf decay block by its enabled line just before
            // sample_radius and switches it on.
            t.write("forestry.yml", t.file("forestry.yml").replace("xp_multiplier: 1.0", "xp_multiplier: 1.5")
                    .replace("enabled: false\n      sample_radius", "enabled: true\n      sample_radius"));
            t.command(t.server.getConsoleSender(), "runestoneskills reload");
            StubPlayer p = lumberjack(t);
            tree(t.world, 0, 0);
            // This corner leaf is made persistent and is checked below to keep distance 1.
            Block kept = t.world.getBlockAt(2, 70, 2);
            Leaves data = (Leaves) kept.getBlockData();
            data.setPersistent(true);
            kept.setBlockData(data);
            breakBlock(t, p, t.world.getBlockAt(0, 65, 0));
            t.server.tick(10);
            // Five logs at 6 x 1.5 = 9 each give 45.
            assertEquals(45, t.xp(p, "forestry"));
            // 7 is the highest leaf distance, the value vanilla leaves take once no log is near
            // them.
            assertEquals(7, ((Leaves) t.world.getBlockAt(1, 68, 0).getBlockData()).getDistance());
            assertEquals(7, ((Leaves) t.world.getBlockAt(-2, 70, 2).getBlockData()).getDistance());
            assertEquals(1, ((Leaves) kept.getBlockData()).getDistance());
        }
    }

    @Test
    void giantMushroomFallsFromItsBottomTwoStemBlocksOverTheNextTicksForForagingXpPerBlock() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = lumberjack(t);
            t.world.fill(0, 64, 0, 0, 64, 0, Material.DIRT);
            // A 3x3 red cap at y 68 sits on a three-block stem at y 65 to 67, over dirt.
            t.world.fill(-1, 68, -1, 1, 68, 1, Material.RED_MUSHROOM_BLOCK);
            t.world.fill(0, 65, 0, 0, 67, 0, Material.MUSHROOM_STEM);
            // Breaking a cap corner starts no fall.
            breakBlock(t, p, t.world.getBlockAt(-1, 68, -1));
            t.server.tick(5);
            assertEquals(Material.MUSHROOM_STEM, type(t.world, 0, 67, 0), "a cap block starts no capitator");
            // y 66 is the second stem block from the bottom; the stem above it stays until the
            // next tick.
            breakBlock(t, p, t.world.getBlockAt(0, 66, 0));
            assertEquals(Material.MUSHROOM_STEM, type(t.world, 0, 67, 0));
            t.server.tick();
            assertEquals(AIR, type(t.world, 0, 67, 0));
            assertEquals(AIR, type(t.world, 1, 68, 1));
            // The fall pays foraging XP and none to forestry.
            assertEquals(40, t.xp(p, "foraging"));
            assertEquals(0, t.xp(p, "forestry"));
        }
    }

    @Test
    void placedMushroomBlocksPayNothingAndDoNotFall() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = lumberjack(t);
            t.world.fill(0, 64, 0, 0, 64, 0, Material.DIRT);
            for (int y = 65; y <= 66; y++) {
                Block b = t.world.getBlockAt(0, y, 0);
                Material m = y == 65 ? Material.MUSHROOM_STEM : Material.RED_MUSHROOM_BLOCK;
                b.setType(m);
                // Both mushroom blocks go through the place event, so they count as player-placed.
                t.server.getPluginManager().callEvent(new BlockPlaceEvent(b, b.getState(), new ItemStack(m), p, EquipmentSlot.HAND));
            }
            breakBlock(t, p, t.world.getBlockAt(0, 65, 0));
            t.server.tick(5);
            assertEquals(Material.RED_MUSHROOM_BLOCK, type(t.world, 0, 66, 0));
            assertEquals(0, t.xp(p, "foraging"));
        }
    }

    @Test
    void capitatorStartsOnlyFromTheBottomTwoLogsOfAGroundedTreeInSurvivalWithAnAxe() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = lumberjack(t);
            tree(t.world, 0, 0);
            // Breaking the second log fells the whole trunk, including the log below it, for 5 x 6
            // = 30.
            breakBlock(t, p, t.world.getBlockAt(0, 66, 0));
            t.server.tick(5);
            assertEquals(AIR, type(t.world, 0, 65, 0));
            assertEquals(AIR, type(t.world, 0, 69, 0));
            assertEquals(30, t.xp(p, "forestry"));

            tree(t.world, 20, 0);
            // With the grass under the trunk removed, the tree is not grounded: the log pays 6,
            // for 36 in total, but nothing falls.
            t.world.fill(20, 64, 0, 20, 64, 0, AIR);
            breakBlock(t, p, t.world.getBlockAt(20, 65, 0));
            t.server.tick(5);
            assertEquals(OAK_LOG, type(t.world, 20, 66, 0));
            assertEquals(36, t.xp(p, "forestry"));

            tree(t.world, 40, 0);
            // A creative break starts no felling and pays nothing.
            p.setGameMode(GameMode.CREATIVE);
            breakBlock(t, p, t.world.getBlockAt(40, 65, 0));
            p.setGameMode(GameMode.SURVIVAL);
            t.world.fill(60, 65, 0, 60, 67, 0, Material.MUSHROOM_STEM);
            t.world.fill(60, 68, 0, 60, 68, 0, Material.BROWN_MUSHROOM_BLOCK);
            // With a shovel, the mushroom stem neither falls nor pays foraging.
            p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SHOVEL));
            breakBlock(t, p, t.world.getBlockAt(60, 65, 0));
            t.server.tick(5);
            assertEquals(OAK_LOG, type(t.world, 40, 66, 0));
            assertEquals(Material.MUSHROOM_STEM, type(t.world, 60, 66, 0));
            assertEquals(36, t.xp(p, "forestry"));
            assertEquals(0, t.xp(p, "foraging"));
        }
    }
}
