/*
 * Drives the cooking and smithing skills with synthetic craft, furnace-extract, campfire and
 * smithing-table events and checks the XP each one pays. Shift-click crafts, campfire clicks and
 * table takes pay nothing at the event; the test moves the items itself and ticks once, so the
 * plugin pays for what actually arrived or left. Several tests edit the shipped YAML to change
 * multipliers, intervals and the per-second cap.
 */
package com.cyvivik.skills;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Campfire;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubInventory;
import stubs.server.StubPlayer;

import java.nio.file.Path;

import static com.cyvivik.skills.FishingHuntingTest.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CookingSmithingTest {
    @TempDir
    Path dir;

    @Test
    void craftingFoodPaysPerItemAndShiftClickPaysWhatEnteredTheInventoryNextTick() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // A plain craft of one bread pays 5 at once; the shift craft pays nothing until the
            // tick, when the 3 bread added meanwhile bring the total to 20, 5 each.
            craft(t, p, Material.BREAD, false);
            assertEquals(5, t.xp(p, "cooking"));
            craft(t, p, Material.BREAD, true);
            p.getInventory().addItem(new ItemStack(Material.BREAD, 3));
            t.server.tick(1);
            assertEquals(20, t.xp(p, "cooking"));
        }
    }

    @Test
    void takingCookedFoodFromAFurnacePaysPerItem() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // Three cooked beef pay 24, so each pays 8.
            extract(t, p, Material.FURNACE, Material.COOKED_BEEF, 3);
            assertEquals(24, t.xp(p, "cooking"));
        }
    }

    @Test
    void rightClickingACampfirePaysForCookedItemsThatLeftItsSlotsNextTick() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // At 8 per cooked beef the two beef make 16, and the baked potato gives the other 4.
            assertEquals(20, campfire(t, p, Material.COOKED_BEEF, Material.BAKED_POTATO));
        }
    }

    @Test
    void cookingMultipliersIntervalAndUnlistedEdibles() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer a = t.player("A");
            extract(t, a, Material.FURNACE, Material.COOKED_COD, 1);
            // A's total is still 0 here, so neither the cooked cod nor the two raw beef paid
            // anything under the shipped settings.
            assertEquals(0, campfire(t, a, Material.BEEF, Material.BEEF), "unlisted edibles pay nothing by default");
            // The edit sets the cook interval to 60000, the craft, smoker and blast multipliers to
            // 1.5, 2.0 and 0.5, and turns on unlisted edibles at 3 XP each.
            edit(t, "cooking.yml", "cook: 0", "cook: 60000", "craft: 1.0", "craft: 1.5", "smoker: 1.0", "smoker: 2.0", "blast: 1.0", "blast: 0.5",
                    "allow_unlisted_edibles: false", "allow_unlisted_edibles: true", "unlisted_edible_xp: 0", "unlisted_edible_xp: 3");
            craft(t, a, Material.BREAD, false);
            // Bread's 5 times the 1.5 craft multiplier is 7.5, and the expected total is 8.
            assertEquals(8, t.xp(a, "cooking"));
            StubPlayer b = t.player("B");
            // B's two smoker beef pay 8 times 2 times 2.0, which is 32; the blast-furnace take
            // right after falls inside the shared cook interval and adds nothing.
            extract(t, b, Material.SMOKER, Material.COOKED_BEEF, 2);
            extract(t, b, Material.BLAST_FURNACE, Material.COOKED_BEEF, 2);
            assertEquals(32, t.xp(b, "cooking"), "the blast furnace shares the cook interval");
            StubPlayer c = t.player("C");
            // C has no earlier cook, so two blast-furnace beef pay 8 times 2 times 0.5, which is
            // 8.
            extract(t, c, Material.BLAST_FURNACE, Material.COOKED_BEEF, 2);
            assertEquals(8, t.xp(c, "cooking"));
            // The two raw beef pay 3 each, and the iron ingot, not being food, adds nothing.
            assertEquals(6, campfire(t, t.player("D"), Material.BEEF, Material.IRON_INGOT), "an unlisted edible pays unlisted_edible_xp");
        }
    }

    @Test
    void craftingAListedPiecePaysItsCraftXpAndShiftClickWhatEnteredTheInventory() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // One iron sword pays 10; the shift-crafted helmet pays 15 at the tick, for 25 in all.
            craft(t, p, Material.IRON_SWORD, false);
            assertEquals(10, t.xp(p, "smithing"));
            craft(t, p, Material.IRON_HELMET, true);
            p.getInventory().addItem(new ItemStack(Material.IRON_HELMET));
            t.server.tick(1);
            assertEquals(25, t.xp(p, "smithing"));
        }
    }

    @Test
    void takingASmithingTableResultPaysWhatEnteredTheInventoryOrTheCursorNextTick() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            StubInventory table = new StubInventory(InventoryType.SMITHING, null);
            table.setItem(3, new ItemStack(Material.NETHERITE_SWORD));
            // The click itself pays nothing; the sword is moved to the inventory and cleared from
            // the table before the tick, and then pays 50.
            t.server.getPluginManager().callEvent(new InventoryClickEvent(p, table, InventoryType.SlotType.RESULT, 3, false));
            p.getInventory().addItem(table.getItem(3));
            table.setItem(3, null);
            t.server.tick(1);
            assertEquals(50, t.xp(p, "smithing"));
            table.setItem(3, new ItemStack(Material.NETHERITE_CHESTPLATE));
            t.server.getPluginManager().callEvent(new InventoryClickEvent(p, table, InventoryType.SlotType.RESULT, 3, false));
            p.setItemOnCursor(table.getItem(3)); // a plain click puts the result on the cursor
            table.setItem(3, null);
            t.server.tick(1);
            assertEquals(130, t.xp(p, "smithing"));
        }
    }

    @Test
    void takingSmeltedIngotsPaysTimesTheSourceMultiplier() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            extract(t, p, Material.FURNACE, Material.IRON_INGOT, 5);
            extract(t, p, Material.BLAST_FURNACE, Material.GOLD_INGOT, 2);
            extract(t, p, Material.SMOKER, Material.IRON_INGOT, 4);
            // The smoker's 4 iron ingots add nothing, so the 23 comes from the furnace and
            // blast-furnace takes alone.
            assertEquals(23, t.xp(p, "smithing"), "the shipped smoker multiplier is 0");
        }
    }

    @Test
    void smithingIntervalIsPerSourceAndThePerSecondCapIsSharedAcrossSources() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // The edit sets a craft interval of 60000 and turns on the per-second cap at 20.
            edit(t, "smithing.yml", "craft: 0", "craft: 60000", "enabled: false\n      max_xp_per_second: 300", "enabled: true\n      max_xp_per_second: 20");
            StubPlayer a = t.player("A");
            craft(t, a, Material.IRON_SWORD, false);
            craft(t, a, Material.IRON_SWORD, false);
            extract(t, a, Material.FURNACE, Material.IRON_INGOT, 1);
            // A's second sword falls inside the craft interval and pays nothing, while the furnace
            // ingot, a different source, still pays 3: 10 plus 3 is 13.
            assertEquals(13, t.xp(a, "smithing"));

            StubPlayer b = t.player("B");
            while (System.currentTimeMillis() % 1000 > 200) Thread.sleep(5); // all of B's takes in one second
            // Four furnace ingots pay 12 at 3 each; the next three would add 9, and that whole
            // award is refused rather than cut down to the 8 left under the cap.
            extract(t, b, Material.FURNACE, Material.IRON_INGOT, 4);
            extract(t, b, Material.FURNACE, Material.IRON_INGOT, 3);
            assertEquals(12, t.xp(b, "smithing"), "12 + 9 passes the cap of 20");
            // Two more ingots add 6 for 18; the sword's 10 would pass 20 in the same second, so it
            // is refused even though it comes from another source.
            extract(t, b, Material.FURNACE, Material.IRON_INGOT, 2);
            craft(t, b, Material.IRON_SWORD, false);
            assertEquals(18, t.xp(b, "smithing"));
        }
    }

    /** A click on the result slot of a crafting table holding one item of the recipe's result. */
    private static void craft(TestServer t, Player p, Material result, boolean shift) {
        StubInventory grid = new StubInventory(InventoryType.WORKBENCH, null);
        grid.setItem(0, new ItemStack(result));
        t.server.getPluginManager().callEvent(new CraftItemEvent(() -> new ItemStack(result), p, grid, shift));
    }

    private static void extract(TestServer t, Player p, Material source, Material item, int amount) {
        // Every extract reuses the block at 2, 64, 2, retyped to the source first, so the event's
        // block names the kind of furnace.
        Block b = t.world.getBlockAt(2, 64, 2);
        b.setType(source);
        t.server.getPluginManager().callEvent(new FurnaceExtractEvent(p, b, item, amount));
    }

    /** Right-clicks a campfire holding two of the first item and one of the second, both taken out; returns the player's cooking XP. */
    private static long campfire(TestServer t, Player p, Material first, Material second) {
        Block b = t.world.getBlockAt(3, 64, 3);
        b.setType(Material.CAMPFIRE);
        Campfire fire = (Campfire) b.getState();
        fire.setItem(0, new ItemStack(first, 2));
        fire.setItem(1, new ItemStack(second));
        // The right click comes while both slots are full, and the slots are emptied before the
        // tick, so XP is paid for what left them rather than at the click.
        t.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, b, BlockFace.UP, EquipmentSlot.HAND));
        fire.setItem(0, null);
        fire.setItem(1, null);
        t.server.tick(1);
        return t.xp(p, "cooking");
    }
}
