/*
 * Tests the ore generator that fills newly loaded chunks. Each test writes oregen_system.yml,
 * loads chunks of stone as new so the plug-in queues them, and ticks the server so its worker
 * places ores; it then scans each chunk for one material. The helpers build the YAML (config for
 * the oregen section, ore for one VANILLA entry), reload a running server, fill a chunk with stone
 * and list where a material ended up. Each test then compares counts, bounds, shapes and exact
 * positions against the settings it wrote.
 */
package com.cyvivik.skills;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubWorld;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OreGenTest {
    @TempDir
    Path dir;

    /**
     * Holds chunk-local x and z with world y; as a record it compares by value, so two find
     * results compare position by position.
     */
    record P(int x, int y, int z) { }

    private static String config(String settings, String ores) {
        // Worker and requeue intervals of one tick let a queued chunk be handled within the five
        // ticks that generate waits; settings go in at two spaces of indent, and ores sit under
        // ores at four.
        return "oregen:\n  enabled: true\n  worker-interval-ticks: 1\n  requeue-delay-ticks: 1\n" + settings + "  ores:\n" + ores;
    }

    /** A VANILLA ore entry that aims between y 0 and 15. */
    private static String ore(String key, Material m, String algorithm, int attempts, int max, String extra) {
        // extra is pasted inside the entry's braces, so it must start with a comma, as in ", vein:
        // {length: 8, radius: 0}".
        return "    " + key + ": {provider: VANILLA, material: " + m + ", algorithm: " + algorithm + ", per-chunk-attempts: " + attempts
                + ", per-chunk-max-placements: " + max + ", height: {mode: UNIFORM, min-y: 0, max-y: 15}" + extra + "}\n";
    }

    private TestServer start(String oregen) throws Exception {
        // The file must exist before the start, because the server reads it on boot.
        TestServer.preset(dir, "RunestoneSkills/oregen_system.yml", oregen);
        return TestServer.start(dir);
    }

    private static void reload(TestServer t, String oregen) throws Exception {
        t.write("oregen_system.yml", oregen);
        t.command(t.server.getConsoleSender(), "runestoneskills reload");
    }

    private static void stone(StubWorld w, int cx, int cz) {
        // For cx=1, cz=0 this fills x 16..31, y -8..23, z 0..15.
        w.fill(cx * 16, -8, cz * 16, cx * 16 + 15, 23, cz * 16 + 15, Material.STONE);
    }

    /** Fills the chunk with stone (y -8..23), loads it as a new chunk and lets the worker run. */
    private static void generate(TestServer t, StubWorld w, int cx, int cz) {
        stone(w, cx, cz);
        // Passing true loads the chunk as newly generated; only such chunks are queued, as the
        // "not a new chunk" case below shows.
        w.loadChunk(cx, cz, true);
        t.server.tick(5);
    }

    /** Chunk-local positions of the blocks of one material. */
    private static List<P> find(StubWorld w, int cx, int cz, Material m) {
        List<P> out = new ArrayList<>();
        // Scans the full height -64..319 of every column in x, z, y order, so equal lists mean the
        // same blocks in the same order.
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = -64; y < 320; y++) if (w.getBlockAt(cx * 16 + x, y, cz * 16 + z).getType() == m) out.add(new P(x, y, z));
        return out;
    }

    @Test
    void shippedFileIsOffAndReloadOrStopDropsTheQueue() throws Exception {
        // No oregen file is preset, so the plug-in's own oregen_system.yml applies and generation
        // is off; the server is not in try-with-resources because the last step ticks it after
        // close.
        TestServer t = TestServer.start(dir);
        generate(t, t.world, 0, 0);
        assertTrue(find(t.world, 0, 0, Material.IRON_ORE).isEmpty());
        assertTrue(t.command(t.server.getConsoleSender(), "runestoneskills diag").stream().anyMatch(l -> l.contains("disabled")));

        // Switching the first enabled: false in that file to true turns generation on, and chunk 1
        // gets its iron ore.
        String on = t.file("oregen_system.yml").replaceFirst("enabled: false", "enabled: true");
        reload(t, on);
        generate(t, t.world, 1, 0);
        assertTrue(find(t.world, 1, 0, Material.IRON_ORE).size() > 0, "the shipped VANILLA ore");

        // Chunk 2 is loaded as new, but no tick runs before the reload, so it is still queued when
        // the reload empties the queue; chunk 3 afterwards shows that the worker runs again.
        stone(t.world, 2, 0);
        t.world.loadChunk(2, 0, true);
        reload(t, on);
        generate(t, t.world, 3, 0);
        assertTrue(find(t.world, 2, 0, Material.IRON_ORE).isEmpty(), "queue cleared by reload");
        assertTrue(find(t.world, 3, 0, Material.IRON_ORE).size() > 0, "worker runs again after reload");

        stone(t.world, 4, 0);
        t.world.loadChunk(4, 0, true);
        // Chunk 4 is queued, then a reload with generation off drops it, and chunk 5 is never
        // queued.
        reload(t, on.replaceFirst("enabled: true", "enabled: false"));
        generate(t, t.world, 5, 0);
        assertTrue(find(t.world, 4, 0, Material.IRON_ORE).isEmpty());
        assertTrue(find(t.world, 5, 0, Material.IRON_ORE).isEmpty(), "generation switched off");

        reload(t, on);
        stone(t.world, 6, 0);
        t.world.loadChunk(6, 0, true);
        // Chunk 6 is queued and the server is stopped before any tick, so the five ticks after
        // close place nothing.
        t.close();
        t.server.tick(5);
        assertTrue(find(t.world, 6, 0, Material.IRON_ORE).isEmpty(), "queue cleared by stop");
    }

    @Test
    void replacesOnlyReplaceableSolidBlocksInTheBandUpToTheCaps() throws Exception {
        // Every non-stone block used below is listed as replaceable, so only the column checks
        // show which blocks were actually replaced.
        String repl = ", replaceables: [STONE, AIR, SHORT_GRASS, GOLD_ORE, CHEST]";
        // The caps in play: iron may place 5 in 300 attempts, copper has only 3 attempts, coal may
        // place 40, and the whole chunk may take 12.
        try (TestServer t = start(config("  global-max-placements-per-chunk: 12\n",
                ore("extra_iron", Material.IRON_ORE, "SOLO", 300, 5, repl)
                        + ore("copper", Material.COPPER_ORE, "SOLO", 3, 40, repl)
                        + ore("coal", Material.COAL_ORE, "SOLO", 300, 40, repl)))) {
            stone(t.world, 0, 0);
            Material[] others = {Material.AIR, Material.SHORT_GRASS, Material.GOLD_ORE, Material.CHEST};
            // Columns with (x + z) % 5 == 0 keep stone in y 0..15; the others get AIR,
            // SHORT_GRASS, GOLD_ORE or CHEST by the remainder. For example, x=1, z=1 gives 2 and
            // SHORT_GRASS, and x=2, z=2 gives 4 and CHEST.
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    if ((x + z) % 5 != 0) t.world.fill(x, 0, z, x, 15, z, others[(x + z) % 5 - 1]);
            t.world.loadChunk(0, 0, true);
            t.server.tick(5);

            List<P> iron = find(t.world, 0, 0, Material.IRON_ORE);
            List<P> copper = find(t.world, 0, 0, Material.COPPER_ORE);
            List<P> coal = find(t.world, 0, 0, Material.COAL_ORE);
            assertEquals(5, iron.size(), "per-chunk-max-placements");
            assertTrue(copper.size() <= 3, "per-chunk-attempts");
            // Iron reaches its 5 and copper at most 3, so coal fills the rest: with 3 copper, 12 -
            // 5 - 3 = 4 coal before the chunk cap stops it.
            assertEquals(12, iron.size() + copper.size() + coal.size(), "global-max-placements-per-chunk");
            List<P> all = new ArrayList<>(iron);
            all.addAll(copper);
            all.addAll(coal);
            for (P p : all) {
                // The outer ring of columns, where x or z is 0 or 15, is never used.
                assertTrue(p.x() >= 1 && p.x() <= 14 && p.z() >= 1 && p.z() <= 14, "border column " + p);
                assertTrue(p.y() >= 0 && p.y() <= 15, "height band " + p);
                // Every ore sits in a column that kept its stone, although the other four
                // materials were listed as replaceable too.
                assertEquals(0, (p.x() + p.z()) % 5, "replaced a non-stone block " + p);
            }
        }
    }

    @Test
    void biomeFilterAllowsAndDenies() throws Exception {
        // Desert matches although its case differs from the biome name; badlands is both allowed
        // and denied, and deny wins.
        try (TestServer t = start(config("", ore("extra_iron", Material.IRON_ORE, "SOLO", 20, 20,
                ", biomes: {enabled: true, allow: [Desert, minecraft:badlands], deny: [badlands]}")))) {
            // The world's default biome is plains at this point, which is on neither list.
            generate(t, t.world, 0, 0);
            t.world.setDefaultBiome(Biome.DESERT);
            generate(t, t.world, 1, 0);
            t.world.setDefaultBiome(Biome.BADLANDS);
            generate(t, t.world, 2, 0);
            assertTrue(find(t.world, 0, 0, Material.IRON_ORE).isEmpty(), "plains is not allowed");
            assertTrue(find(t.world, 1, 0, Material.IRON_ORE).size() > 0, "desert is allowed");
            assertTrue(find(t.world, 2, 0, Material.IRON_ORE).isEmpty(), "badlands is denied");
        }
    }

    @Test
    void soloClusterAndVeinPlaceTheirShapesAndCurveBandsWeighHeights() throws Exception {
        // Stone reaches only y 23 and the band below 20 has weight 0, so all five iron ores must
        // fall in y 20..23.
        try (TestServer t = start(config("", "    extra_iron: {provider: VANILLA, material: IRON_ORE, algorithm: SOLO, per-chunk-attempts: 5, per-chunk-max-placements: 5,"
                + " height: {mode: CURVE, min-y: -8, max-y: 23, curve: {bands: [{min-y: 20, max-y: 30, weight: 1}, {min-y: -8, max-y: 19, weight: 0}]}}}\n"
                + ore("cluster", Material.COAL_ORE, "CLUSTER", 1, 1, ", cluster: {size-min: 6, size-max: 6, radius: 1}")
                + ore("vein", Material.COPPER_ORE, "VEIN", 1, 1, ", vein: {length: 8, radius: 0}")))) {
            generate(t, t.world, 0, 0);
            List<P> solo = find(t.world, 0, 0, Material.IRON_ORE);
            assertEquals(5, solo.size());
            assertTrue(solo.stream().allMatch(p -> p.y() >= 20), "only the weighted band " + solo);
            // A cluster of exactly 6 blocks within radius 1 of a centre spans at most 3 blocks a
            // side, so any two of them differ by at most 2 on each axis.
            List<P> cluster = find(t.world, 0, 0, Material.COAL_ORE);
            assertEquals(6, cluster.size());
            for (P a : cluster)
                for (P b : cluster)
                    assertTrue(Math.abs(a.x() - b.x()) <= 2 && Math.abs(a.y() - b.y()) <= 2 && Math.abs(a.z() - b.z()) <= 2, cluster.toString());
            // A vein of length 8 and radius 0 places more than 3 and at most 8 blocks, each within
            // 1 in x and z and within 2 in y of another block of the vein.
            List<P> vein = find(t.world, 0, 0, Material.COPPER_ORE);
            assertTrue(vein.size() > 3 && vein.size() <= 8, vein.toString());
            for (P a : vein)
                assertTrue(vein.stream().anyMatch(b -> b != a && Math.abs(a.x() - b.x()) <= 1 && Math.abs(a.z() - b.z()) <= 1
                        && Math.abs(a.y() - b.y()) <= 2), "a vein is a chain " + vein);
        }
    }

    @Test
    void sameSeedAndChunkGiveTheSameOresAndOraxenOresAreSkippedWithoutOraxen() throws Exception {
        String iron = ore("extra_iron", Material.IRON_ORE, "SOLO", 10, 10, "");
        // The ORAXEN entry comes first and asks for 20 attempts, yet without Oraxen installed it
        // is skipped.
        String oraxen = "    runestone_ore: {provider: ORAXEN, enabled: %s, per-chunk-attempts: 20, per-chunk-max-placements: 20}\n";
        try (TestServer t = start(config("", oraxen.formatted(true) + iron))) {
            generate(t, t.world, 0, 0);
            List<P> first = find(t.world, 0, 0, Material.IRON_ORE);
            assertEquals(10, first.size());
            // generate refills the chunk with stone and loads it as new again, so an equal list
            // shows that placement depends only on the seed and the chunk.
            generate(t, t.world, 0, 0);
            assertEquals(first, find(t.world, 0, 0, Material.IRON_ORE));

            reload(t, config("", oraxen.formatted(false) + iron));
            generate(t, t.world, 0, 0);
            // With the ORAXEN entry disabled the iron positions stay the same, so the skipped
            // entry used no random draws ahead of iron.
            assertEquals(first, find(t.world, 0, 0, Material.IRON_ORE), "the ORAXEN ore used no draws");

            // A seed of 1 differs from the one used so far, so the same chunk gets other
            // positions.
            reload(t, config("  seed: 1\n", iron));
            generate(t, t.world, 0, 0);
            assertNotEquals(first, find(t.world, 0, 0, Material.IRON_ORE));
        }
    }

    @Test
    void unloadedChunksAreRetriedThenDroppedAndUnlistedWorldsSkipped() throws Exception {
        // Only "Mine" is listed, while the world created below is named "mine", so world matching
        // ignores case.
        try (TestServer t = start(config("  worlds: [Mine]\n  max-not-loaded-retries: 3\n",
                ore("extra_iron", Material.IRON_ORE, "SOLO", 10, 10, "")))) {
            StubWorld mine = t.server.createWorld("mine");
            generate(t, t.world, 0, 0);
            assertTrue(find(t.world, 0, 0, Material.IRON_ORE).isEmpty(), "world is not listed");
            stone(mine, 0, 0);
            mine.loadChunk(0, 0, false);
            t.server.tick(5);
            assertTrue(find(mine, 0, 0, Material.IRON_ORE).isEmpty(), "not a new chunk");

            for (int cx = 1; cx <= 2; cx++) {
                stone(mine, cx, 0);
                mine.loadChunk(cx, 0, true);
                // The chunk is unloaded right after queueing and left unloaded for cx + 2 ticks: 3
                // ticks for chunk 1 and 4 for chunk 2, against a limit of 3 retries.
                mine.unloadChunk(cx, 0);
                t.server.tick(cx + 2);
                // Loaded back as an old chunk, so only the original queue entry can place ore.
                mine.loadChunk(cx, 0, false);
                t.server.tick(5);
            }
            assertEquals(10, find(mine, 1, 0, Material.IRON_ORE).size(), "loaded again within 3 retries");
            assertTrue(find(mine, 2, 0, Material.IRON_ORE).isEmpty(), "dropped after 3 retries");
        }
    }

    @Test
    void oraxenOresArePlacedThroughOraxen() throws Exception {
        // extra_iron is disabled, so the only active entry is the Oraxen one.
        TestServer.preset(dir, "RunestoneSkills/oregen_system.yml", config("", "    extra_iron: {enabled: false}\n"
                + "    runestone_ore: {provider: ORAXEN, oraxen-id: runestone_ore, algorithm: SOLO, per-chunk-attempts: 20,"
                + " per-chunk-max-placements: 20, height: {mode: UNIFORM, min-y: 0, max-y: 15}}\n"));
        try (TestServer t = TestServer.start(dir, new File(System.getProperty("oraxen.jar")))) {
            // One tick after boot lets Oraxen read its items before the chunk is queued.
            t.server.tick(1);
            generate(t, t.world, 0, 0);
            // The Oraxen block shows up as NOTE_BLOCK, inside the band y 0..15 and away from the
            // border columns.
            List<P> placed = find(t.world, 0, 0, Material.NOTE_BLOCK);
            assertTrue(placed.size() > 0 && placed.stream().allMatch(p -> p.y() >= 0 && p.y() <= 15 && p.x() > 0 && p.x() < 15), placed.toString());
            assertTrue(find(t.world, 0, 0, Material.IRON_ORE).isEmpty());
        }
    }
}
