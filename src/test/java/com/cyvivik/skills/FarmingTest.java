/*
 * Drives farming XP and trample protection by firing Bukkit events on a started TestServer, then
 * checks the XP, chat messages, action bars and cancel flags that result. Crops are set with crop
 * and broken with MiningTest.mine at the same (x, 64, 0) spot. Config changes go through
 * MiningTest.edit followed by the rsr command, and the assertions after it expect the new setting
 * to be in force. Each test gets its own server in a fresh temporary directory.
 */
package com.cyvivik.skills;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubEntity;
import stubs.server.StubPlayer;
import stubs.server.StubWorld;

import java.nio.file.Path;
import java.util.List;

import static com.cyvivik.skills.MiningTest.edit;
import static com.cyvivik.skills.MiningTest.mine;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FarmingTest {
    @TempDir
    Path dir;

    /** Sets a crop of the given age at (x, 64, 0). */
    static void crop(TestServer t, int x, Material m, int age) {
        // y 64 matches the row MiningTest.mine breaks at, so mine(t, p, x, null) breaks exactly
        // the crop set here.
        Block b = t.world.getBlockAt(x, 64, 0);
        b.setType(m);
        // The age is changed on the block data, and setBlockData then writes that age onto the
        // block.
        Ageable a = (Ageable) b.getBlockData();
        a.setAge(age);
        b.setBlockData(a);
    }

    @Test
    void harvestingMatureCropsPaysTheirXpAndTheLevelUpIsAnnounced() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // The crop is set again on each pass because every uncancelled break turns it to air;
            // 16 mature wheat at 5 XP each give the 80 asserted below.
            for (int i = 0; i < 16; i++) {
                crop(t, 0, Material.WHEAT, 7);
                mine(t, p, 0, null);
            }
            assertEquals(80, t.xp(p, "farming"));
            // There is no level-up at 80 XP but there is one once the potatoes bring it to 85, so
            // the step to level 2 lies above 80 and at most 85.
            assertEquals(List.of(), p.getMessages());
            crop(t, 0, Material.POTATOES, 7);
            mine(t, p, 0, null);
            assertEquals(85, t.xp(p, "farming"));
            assertEquals(List.of("§6[Skills] §eFarming level up: §a1 §7→ §a2"), p.getMessages());

            // Action bars are expected only once gain_actionbar is switched on; the message count
            // staying at 1 shows a plain gain adds no chat line.
            edit(t, "farming.yml", "gain_actionbar: false", "gain_actionbar: true");
            t.command(t.server.getConsoleSender(), "rsr");
            crop(t, 0, Material.WHEAT, 7);
            mine(t, p, 0, null);
            assertEquals(List.of(Component.text("+5 Farming XP", NamedTextColor.GREEN)), p.getActionBars());
            assertEquals(1, p.getMessages().size());
        }
    }

    @Test
    void immatureCreativeAndCancelledBreaksPayNothing() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // Age 6 is one below the mature age 7 used elsewhere, so this carrot pays nothing.
            crop(t, 0, Material.CARROTS, 6);
            mine(t, p, 0, null);
            crop(t, 0, Material.CARROTS, 7);
            // The cancelled break leaves the mature carrot in place, so the creative break below
            // hits a mature crop and still pays nothing.
            mine(t, p, 0, null, true);
            p.setGameMode(GameMode.CREATIVE);
            mine(t, p, 0, null);
            assertEquals(0, t.xp(p, "farming"));
        }
    }

    @Test
    void sugarCanePaysAboveItsBaseSegmentWhateverItsAge() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // With sand below, this cane is the base segment and pays 0; with cane below, it pays
            // 2 even at age 0.
            t.world.getBlockAt(1, 63, 0).setType(Material.SAND);
            crop(t, 1, Material.SUGAR_CANE, 0);
            mine(t, p, 1, null);
            assertEquals(0, t.xp(p, "farming"));
            t.world.getBlockAt(1, 63, 0).setType(Material.SUGAR_CANE);
            crop(t, 1, Material.SUGAR_CANE, 0);
            mine(t, p, 1, null);
            assertEquals(2, t.xp(p, "farming"));
        }
    }

    /**
     * A PHYSICAL action stands for a player treading on the block; the result is whether the
     * plug-in cancelled it.
     */
    static boolean step(TestServer t, StubPlayer p, Block b) {
        return t.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.PHYSICAL, null, b, BlockFace.SELF, null)).isCancelled();
    }

    /**
     * The same check for a mob of the given type standing on the block.
     */
    static boolean mob(TestServer t, EntityType type, Block b) {
        return t.server.getPluginManager().callEvent(new EntityInteractEvent(StubEntity.create(type, b.getLocation()), b)).isCancelled();
    }

    @Test
    void trampleProtection() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            StubWorld other = t.server.createWorld("farmworld");
            Block soil = t.world.getBlockAt(0, 63, 0), far = other.getBlockAt(0, 63, 0), ore = t.world.getBlockAt(1, 63, 0);
            soil.setType(Material.FARMLAND);
            far.setType(Material.FARMLAND);
            ore.setType(Material.REDSTONE_ORE);
            // With the defaults, farmland is guarded against players in both worlds and against
            // zombies and ravagers, while redstone ore is left alone.
            assertEquals(List.of(true, true, false, true, true, false), List.of(step(t, p, soil), step(t, p, far), step(t, p, ore),
                    mob(t, EntityType.ZOMBIE, soil), mob(t, EntityType.RAVAGER, soil), mob(t, EntityType.ZOMBIE, ore)));
            // A right-click on farmland is not a trample and must stay uncancelled.
            assertEquals(false, t.server.getPluginManager().callEvent(
                    new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, soil, BlockFace.UP, EquipmentSlot.HAND)).isCancelled());

            // The search text expects both keys on adjacent lines with this indent in the shipped
            // farming.yml. After the change, guarding holds only in farmworld and ravagers are let
            // through there.
            edit(t, "farming.yml", "allow_ravager_trample: false\n    worlds: []", "allow_ravager_trample: true\n    worlds: [farmworld]");
            t.command(t.server.getConsoleSender(), "rsr");
            assertEquals(List.of(false, true, false, false, true), List.of(step(t, p, soil), step(t, p, far),
                    mob(t, EntityType.ZOMBIE, soil), mob(t, EntityType.RAVAGER, far), mob(t, EntityType.ZOMBIE, far)));

            // With disable_crop_trample off, nothing is cancelled even in the listed world.
            edit(t, "farming.yml", "disable_crop_trample: true", "disable_crop_trample: false");
            t.command(t.server.getConsoleSender(), "rsr");
            assertEquals(List.of(false, false), List.of(step(t, p, far), mob(t, EntityType.ZOMBIE, far)));
        }
    }
}
