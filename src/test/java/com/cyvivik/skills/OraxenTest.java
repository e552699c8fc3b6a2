/*
 * Tests the plug-in's Oraxen asset installer, its diagnostics and its Oraxen-aware mining and
 * smithing XP on an in-process server that TestServer starts with the jar named by the oraxen.jar
 * system property. Each test writes config or Oraxen item files into the temporary folder before a
 * start, because a server reads them only when it boots. It then sends console commands through
 * console and checks the reply lines, the files left under plugins/Oraxen, and the XP read back
 * through the core.
 */
package com.cyvivik.skills;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubInventory;
import stubs.server.StubPlayer;
import stubs.server.StubPluginManager;
import stubs.server.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OraxenTest {
    /**
     * The three bundled files that every install reports as Copied or Skipped; their count is the
     * 3 in each expected result line.
     */
    private static final List<String> ASSETS = List.of("items/runestone_ore.yml", "pack/textures/runestonemmo/block/runestone_ore.png",
            "pack/models/runestonemmo/block/runestone_ore.json");
    /**
     * Fixed first part of the install command's first reply; each test appends the four counters
     * it expects.
     */
    private static final String DONE = "§a[RunestoneSkills] Oraxen assets install complete. ";

    @TempDir
    Path dir;

    /** Starts the server with the Oraxen stand-in installed and ticks once, so that Oraxen has read its items. */
    private TestServer start() throws IOException {
        TestServer t = TestServer.start(dir, new File(System.getProperty("oraxen.jar")));
        t.server.tick(1);
        return t;
    }

    /**
     * Must run before start: it overwrites config.yml with the updater off, so the installer mode
     * and the startup-install switch are what the next boot reads.
     */
    private void config(String mode, boolean onStartup) throws IOException {
        TestServer.preset(dir, "RunestoneSkills/config.yml", "updater:\n  enabled: false\noraxen_installer:\n  install_on_startup: " + onStartup
                + "\n  update_mode: " + mode + "\n");
    }

    /**
     * Returns only the messages the console got from this command, because TestServer.command
     * slices them off after letting scheduled work settle.
     */
    private List<String> console(TestServer t, String line) { return t.command(t.server.getConsoleSender(), line); }

    @Test
    void installCopiesTheAssetsSkipsThemOverwritesThemAndRemovesLegacyFiles() throws Exception {
        // Startup install is off, so the first explicit command does the copying and the boot uses
        // none of its counts.
        config("missing_only", false);
        List<String> legacy = List.of("recipes/runestone_ingot.yml", "items/firestone_ingot.yml", "items/old/runestoneingot.yml",
                "pack/textures/runestonemmo/block/Medieval_stone.png");
        // Four legacy files are seeded under plugins/Oraxen; the first install must delete each of
        // them, which gives Removed=4.
        for (String f : legacy) TestServer.preset(dir, "Oraxen/" + f, "old");
        try (TestServer t = start()) {
            assertEquals(DONE + "Copied=3, Skipped=0, Removed=4, Failed=0.", console(t, "runestoneskills installoraxenassets").get(0));
            for (String f : ASSETS) assertTrue(Files.isRegularFile(dir.resolve("plugins/Oraxen/" + f)), f);
            for (String f : legacy) assertFalse(Files.exists(dir.resolve("plugins/Oraxen/" + f)), f);
            // In missing_only mode a second run leaves the three assets that now exist alone, so
            // Copied=0 and Skipped=3; the short alias rso runs the same install.
            assertEquals(DONE + "Copied=0, Skipped=3, Removed=0, Failed=0.", console(t, "rso").get(0));
        }
        // On the same folder with the files already present, overwrite_all copies all three again,
        // and Removed is 0 because the first run already deleted the legacy files.
        config("overwrite_all", false);
        try (TestServer t = start()) {
            assertEquals(DONE + "Copied=3, Skipped=0, Removed=0, Failed=0.", console(t, "rso").get(0));
        }
    }

    @Test
    void startupInstallIsLogged() throws Exception {
        // No config is preset here, so config.yml holds only the updater switch, and the installer
        // runs at startup by its defaults and copies all three assets before any command.
        try (TestServer t = start()) {
            assertTrue(t.server.getConsoleLines().stream()
                    .anyMatch(l -> l.contains("[OraxenInstaller] Startup install complete: copied=3, skipped=0, removed=0, failed=0")));
            assertTrue(Files.isRegularFile(dir.resolve("plugins/Oraxen/items/runestone_ore.yml")));
        }
    }

    @Test
    void installWorksFromAPluginJarOnAPathWithASpace() throws Exception {
        Path folder = dir.resolve("my server");
        Path jar = folder.resolve("plugins/RunestoneSkills.jar");
        Path classes = TestServer.PLUGIN.toPath();
        Files.createDirectories(jar.getParent());
        // Packs the compiled plug-in classes into a jar in a folder whose name contains a space;
        // skip(1) drops the root directory that Files.walk yields first, whose relative name would
        // be empty.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.skip(1)::iterator) {
                // Jar entry names need forward slashes whatever the platform separator is, and
                // directory entries end in one.
                String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new JarEntry(Files.isDirectory(f) ? name + "/" : name));
                if (Files.isRegularFile(f)) Files.copy(f, out);
                out.closeEntry();
            }
        }
        TestServer.preset(folder, "RunestoneSkills/config.yml", "updater:\n  enabled: false\n");
        StubServer server = new StubServer(folder.toFile());
        server.createWorld("world");
        try {
            // Unlike in TestServer, only the core and Oraxen are passed to start, so the plug-in
            // here is the jar built above in the plugins folder.
            server.start(TestServer.CORE, new File(System.getProperty("oraxen.jar")));
            server.tick(1);
            assertTrue(server.getConsoleLines().stream()
                    .anyMatch(l -> l.contains("[OraxenInstaller] Startup install complete: copied=3, skipped=0, removed=0, failed=0")));
            server.dispatchCommand(server.getConsoleSender(), "runestoneskills diag");
            // Lets the command's scheduled work finish; existing=1 for each kind then shows that
            // the startup install took its resources from inside the jar.
            server.settle(100);
            assertTrue(server.getConsoleSender().getMessages().contains(
                    " §8• Bundled resources: items=1 (existing=1), textures/ns=1 (existing=1), models/ns=1 (existing=1)"));
        } finally {
            // Stopped in finally because this server is not wrapped in a TestServer that
            // try-with-resources could close.
            server.stop();
        }
    }

    @Test
    void diagShowsOraxenAndTheExistingCounts() throws Exception {
        // Startup install is off, so every existing count stays at 0 until the rso run.
        config("missing_only", false);
        try (TestServer t = start()) {
            List<String> out = console(t, "runestoneskills diag");
            assertTrue(out.contains(" §8• Oraxen: §aPASS§7 (detected)"), out.toString());
            assertTrue(out.contains(" §8• Bundled resources: items=1 (existing=0), textures/ns=1 (existing=0), models/ns=1 (existing=0)"), out.toString());
            console(t, "rso");
            out = console(t, "runestoneskills diag");
            assertTrue(out.contains(" §8• Bundled resources: items=1 (existing=1), textures/ns=1 (existing=1), models/ns=1 (existing=1)"), out.toString());
        }
    }

    @Test
    void withoutOraxenNothingIsInstalled() throws Exception {
        // Started without the Oraxen jar, so neither the boot nor the install command may create
        // plugins/Oraxen.
        try (TestServer t = TestServer.start(dir)) {
            assertTrue(t.server.getConsoleLines().contains("[INFO] [RunestoneSkills] [OraxenInstaller] Oraxen not detected; skipping bundled content install."));
            assertEquals(List.of("§e[RunestoneSkills] Oraxen is not installed. Nothing to do."), console(t, "rso"));
            assertTrue(console(t, "runestoneskills diag").contains(" §8• Oraxen: §eWARN§7 (not detected)"));
            assertFalse(Files.exists(dir.resolve("plugins/Oraxen")));
        }
    }

    @Test
    void miningAwardsWhitelistedOraxenBlocksThatWereNotPlaced() throws Exception {
        // Adds a second Oraxen block, marble_bricks, as a note-block item alongside the bundled
        // runestone_ore.
        TestServer.preset(dir, "Oraxen/items/marble.yml", "marble_bricks:\n  material: PAPER\n  Mechanics:\n    noteblock:\n      model: marble\n");
        try (TestServer t = start()) {
            // With default_xp at 5, any award for the other two blocks would lift the total above
            // 25, so the final assert shows that neither got it; rsr makes the edited file take
            // effect.
            t.write("mining.yml", t.file("mining.yml").replace("default_xp: 0", "default_xp: 5"));
            console(t, "rsr");
            StubPlayer p = t.player("Alex");
            p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            Block[] b = new Block[3];
            // The blocks go to x 0, 1 and 2 at y 60, z 0: the first runestone_ore stays natural,
            // marble_bricks checks the whitelist, and the second runestone_ore is marked as placed
            // below.
            String[] ids = {"runestone_ore", "marble_bricks", "runestone_ore"};
            for (int i = 0; i < 3; i++) {
                assertEquals(List.of("Placed " + ids[i]), console(t, "oraxen place " + ids[i] + " world " + i + " 60 0"));
                b[i] = t.world.getBlockAt(i, 60, 0);
            }
            StubPluginManager pm = t.server.getPluginManager();
            // A place event by the player on the third block makes it count as player-placed, so
            // breaking it must award nothing.
            pm.callEvent(new BlockPlaceEvent(b[2], b[2].getState(), new ItemStack(Material.PAPER), p, EquipmentSlot.HAND));
            pm.callEvent(new BlockBreakEvent(b[0], p));
            // Only the unplaced runestone_ore pays: the total is 25 after the first break and
            // still 25 after the other two.
            assertEquals(25, t.xp(p, "mining"));
            pm.callEvent(new BlockBreakEvent(b[1], p));
            pm.callEvent(new BlockBreakEvent(b[2], p));
            assertEquals(25, t.xp(p, "mining"));
        }
    }

    @Test
    void smithingAwardsOraxenCraftXpAndFurnaceResultXpOnce() throws Exception {
        // Two Oraxen items on vanilla materials: a sword to craft and a bar to smelt.
        TestServer.preset(dir, "Oraxen/items/bars.yml", "runestone_sword:\n  material: IRON_SWORD\nrunestone_bar:\n  material: IRON_INGOT\n");
        try (TestServer t = start()) {
            // Turns on Oraxen matching in smithing.yml and sets 40 XP for crafting runestone_sword
            // and 7 per smelted runestone_bar.
            t.write("smithing.yml", t.file("smithing.yml").replace("oraxen:\n    enabled: false", "oraxen:\n    enabled: true")
                    .replace("weapons: {}", "weapons: {runestone_sword: 40}").replace("smelting: {}", "smelting: {runestone_bar: 7}"));
            console(t, "rsr");
            StubPlayer p = t.player("Alex");
            StubPluginManager pm = t.server.getPluginManager();
            console(t, "oraxen give Alex runestone_sword");
            ItemStack sword = p.getInventory().getItem(0);
            // Emptying slot 0 makes the bars given next land there as well, which is where the
            // furnace setup reads them.
            p.getInventory().setItem(0, null);
            pm.callEvent(new CraftItemEvent(() -> sword, p, new StubInventory(InventoryType.WORKBENCH, null), false));
            // The craft result is the given sword, and 40 XP shows that the Oraxen weapon entry
            // matched.
            assertEquals(40, t.xp(p, "smithing"));

            console(t, "oraxen give Alex runestone_bar 2");
            StubInventory furnace = new StubInventory(InventoryType.FURNACE, null);
            furnace.setItem(2, p.getInventory().getItem(0));
            p.getInventory().setItem(0, null);
            // The click on the furnace result slot holding both bars comes before the extract
            // event, in the same order as on a server.
            pm.callEvent(new InventoryClickEvent(p, furnace, InventoryType.SlotType.RESULT, 2, false));
            // As a server does: the result moves into the inventory, then the extract event fires.
            p.getInventory().addItem(furnace.getItem(2));
            furnace.setItem(2, null);
            Block block = t.world.getBlockAt(0, 64, 1);
            block.setType(Material.FURNACE);
            // Two ingots are extracted, yet XP is still 40 straight afterwards, so the smelting
            // award comes on a later tick.
            pm.callEvent(new FurnaceExtractEvent(p, block, Material.IRON_INGOT, 2));
            assertEquals(40, t.xp(p, "smithing"));
            t.server.tick(1);
            // After one tick the total is 40 + 2 × 7 = 54: the award is paid once, although both
            // the result click and the extract event saw the same two bars.
            assertEquals(54, t.xp(p, "smithing"));
        }
    }
}
