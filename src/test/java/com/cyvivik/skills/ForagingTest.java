/*
 * Checks foraging XP for breaking listed plants and for right-click harvests of berry bushes and
 * cave vines, by firing BlockPlaceEvent, BlockBreakEvent and PlayerInteractEvent through the
 * plugin manager. Breaks go through ForestryTest.breakBlock. The Thread.sleep calls wait out
 * per-player cooldowns, 250 ms for breaks and 450 ms for harvests, which puts an upper bound on
 * those cooldowns.
 */
package com.cyvivik.skills;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubPlayer;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ForagingTest {
    @TempDir
    Path dir;

    static void place(TestServer t, Player p, Block b, Material m) {
        // The block is set before the event, as a server does, so the plug-in sees the placed
        // type.
        b.setType(m);
        t.server.getPluginManager().callEvent(new BlockPlaceEvent(b, b.getState(), new ItemStack(m), p, EquipmentSlot.HAND));
    }

    static Block bush(TestServer t, int x, int age) {
        // y 65 leaves room for ground at 64; the chosen age is written back with setBlockData.
        Block b = t.world.getBlockAt(x, 65, 0);
        b.setType(Material.SWEET_BERRY_BUSH);
        Ageable data = (Ageable) b.getBlockData();
        data.setAge(age);
        b.setBlockData(data);
        return b;
    }

    static void click(TestServer t, Player p, Block b, Action action, EquipmentSlot hand) {
        // Passes a null item and BlockFace.UP; callers choose the action and the hand.
        t.server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, null, b, BlockFace.UP, hand));
    }

    @Test
    void listedBlockPaysOncePerBreakCooldownAndAPlacedOneNothing() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            t.world.fill(0, 65, 0, 2, 65, 0, Material.DANDELION);
            ForestryTest.breakBlock(t, p, t.world.getBlockAt(0, 65, 0));
            // Two breaks back to back pay 3 in total, so the break cooldown holds back the second
            // one.
            ForestryTest.breakBlock(t, p, t.world.getBlockAt(1, 65, 0));
            assertEquals(3, t.xp(p, "foraging"));
            Thread.sleep(250);
            // After 250 ms the third dandelion pays 3 more, making 6.
            ForestryTest.breakBlock(t, p, t.world.getBlockAt(2, 65, 0));
            assertEquals(6, t.xp(p, "foraging"));

            Block poppy = t.world.getBlockAt(5, 65, 0);
            place(t, p, poppy, Material.POPPY);
            Thread.sleep(250);
            // A poppy placed by the player pays nothing, even once the cooldown has passed.
            ForestryTest.breakBlock(t, p, poppy);
            assertEquals(6, t.xp(p, "foraging"));
        }
    }

    @Test
    void rightClickingRipeBerriesPaysHarvestXp() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // A bush at age 3 is ripe and pays 4.
            click(t, p, bush(t, 0, 3), Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
            assertEquals(4, t.xp(p, "foraging"));
            Thread.sleep(450);
            // Age 2 is not ripe, so it pays nothing even after the cooldown.
            click(t, p, bush(t, 1, 2), Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
            assertEquals(4, t.xp(p, "foraging"));
            Block vines = t.world.getBlockAt(2, 65, 0);
            vines.setType(Material.CAVE_VINES_PLANT);
            click(t, p, vines, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND); // a stem without berries
            assertEquals(4, t.xp(p, "foraging"));
            // Berries on the stem and on the tip each pay 4, taking the total from 4 to 12.
            for (Material m : List.of(Material.CAVE_VINES_PLANT, Material.CAVE_VINES)) { // berries on a stem, on a young tip
                vines.setType(m);
                CaveVinesPlant data = (CaveVinesPlant) vines.getBlockData();
                data.setBerries(true);
                vines.setBlockData(data);
                Thread.sleep(450);
                click(t, p, vines, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
            }
            assertEquals(12, t.xp(p, "foraging"));
        }
    }

    @Test
    void harvestNeedsAMainHandRightClickOnANaturalBushOncePerCooldown() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            Block ripe = bush(t, 0, 3);
            // Off-hand right-clicks and left-clicks pay nothing.
            click(t, p, ripe, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.OFF_HAND);
            click(t, p, ripe, Action.LEFT_CLICK_BLOCK, EquipmentSlot.HAND);
            assertEquals(0, t.xp(p, "foraging"));
            click(t, p, ripe, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
            // The second click, straight after the first, falls inside the harvest cooldown.
            click(t, p, ripe, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
            assertEquals(4, t.xp(p, "foraging"));

            Block placed = t.world.getBlockAt(1, 65, 0);
            // The bush goes through the place event before it is aged, so it stays a player-placed
            // bush and never pays.
            place(t, p, placed, Material.SWEET_BERRY_BUSH);
            Ageable data = (Ageable) placed.getBlockData();
            data.setAge(3);
            placed.setBlockData(data);
            for (int i = 0; i < 2; i++) {
                Thread.sleep(450);
                click(t, p, placed, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND);
            }
            assertEquals(4, t.xp(p, "foraging"));
        }
    }
}
