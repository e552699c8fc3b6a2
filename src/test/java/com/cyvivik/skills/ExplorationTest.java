/*
 * Checks the exploration XP paid for travel, biome discovery and landmarks by moving a stub player
 * and advancing server ticks. Moves set the location without move events, so XP appears only as
 * ticks pass. Travel pays per block walked on the ground, while a first biome or the spawn
 * landmark pays a fixed amount once and is stored in exploration_data.yml across restarts.
 */
package com.cyvivik.skills;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubPlayer;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExplorationTest {
    @TempDir
    Path dir;

    /** Moves the player by dx along x without events, then lets the given ticks pass. */
    private static void walk(TestServer t, StubPlayer p, double dx, int ticks) {
        p.setLocation(p.getLocation().add(dx, 0, 0));
        t.server.tick(ticks);
    }

    /**
     * Places the player at z 0.5, mid-block, in the given world.
     */
    private static void at(StubPlayer p, World w, double x, double y) { p.setLocation(new Location(w, x, y, 0.5)); }

    /** A stone floor under y 64 around spawn; at the first discovery tick the player finds plains and world_spawn. */
    private static long onFloor(TestServer t, StubPlayer p) {
        // The floor spans x -20 to 60, so later walks stay on ground; the 20 ticks let the first
        // discovery run, and with a block in the spawn column the world_spawn landmark pays
        // alongside plains.
        t.world.fill(-20, 63, -5, 60, 63, 5, Material.STONE);
        t.server.tick(20);
        return t.xp(p, "exploration");
    }

    @Test
    void walkingOnGroundPaysPerBlockWithFractionsCarried() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            long base = onFloor(t, p);
            // 125 is plains at 25 plus the spawn landmark at 100, as the landmark test shows.
            assertEquals(125, base);
            // Walked distance keeps its fraction: 3.5 pays 3 and carries 0.5, the next 3.5 makes 4
            // for 7 in all, and 0.1 more stays unpaid.
            walk(t, p, 3.5, 10);
            assertEquals(base + 3, t.xp(p, "exploration"));
            walk(t, p, 3.5, 10);
            assertEquals(base + 7, t.xp(p, "exploration"));
            walk(t, p, 0.1, 10);
            assertEquals(base + 7, t.xp(p, "exploration"));
        }
    }

    @Test
    void biomeDiscoveryPaysOnceAndIsKeptAcrossARestart() throws Exception {
        TestServer t = TestServer.start(dir);
        try {
            StubPlayer p = t.player("Alex");
            t.world.getBlockAt(3, 64, 0).setBiome(Biome.DESERT);
            t.world.getBlockAt(6, 64, 0).setBiome(Biome.FOREST);
            // With no block at spawn, only plains pays at the first tick: 25.
            t.server.tick(20);
            assertEquals(25, t.xp(p, "exploration"));
            at(p, t.world, 3.5, 64);
            t.server.tick(20);
            assertEquals(75, t.xp(p, "exploration"));
            at(p, t.world, 6.5, 64);
            t.server.tick(20);
            assertEquals(125, t.xp(p, "exploration"));
            // Back on plains nothing more is paid, since plains was already found.
            at(p, t.world, 0.5, 64);
            t.server.tick(20);
            assertEquals(125, t.xp(p, "exploration"));
            String cfg = t.file("exploration.yml");
            assertTrue(cfg.contains("minecraft:plains: 25") && cfg.contains("minecraft:forest: 50") && cfg.contains("minecraft:the_end: 50"), cfg);

            t = t.restart();
            String data = t.file("exploration_data.yml");
            assertTrue(data.contains(p.getUniqueId().toString()) && data.contains("- minecraft:desert"), data);
            p = t.player("Alex");
            // After the restart the desert biome is set again, and the stored find keeps it from
            // paying a second time.
            t.world.getBlockAt(3, 64, 0).setBiome(Biome.DESERT);
            at(p, t.world, 3.5, 64);
            t.server.tick(40);
            assertEquals(125, t.xp(p, "exploration"));
        } finally {
            t.close();
        }
    }

    @Test
    void comingNearALandmarkPaysOnceAndIsKept() throws Exception {
        TestServer t = TestServer.start(dir);
        try {
            StubPlayer p = t.player("Alex");
            t.world.getBlockAt(0, 63, 0).setType(Material.STONE);
            // At x 40.5 only plains pays; at 30.5 the spawn landmark pays its 100, and coming
            // closer pays nothing more.
            at(p, t.world, 40.5, 64);
            t.server.tick(20);
            assertEquals(25, t.xp(p, "exploration"));
            at(p, t.world, 30.5, 64);
            t.server.tick(20);
            assertEquals(125, t.xp(p, "exploration"));
            at(p, t.world, 10.5, 64);
            t.server.tick(20);
            assertEquals(125, t.xp(p, "exploration"));

            t = t.restart();
            assertTrue(t.file("exploration_data.yml").contains("- world_spawn"));
            p = t.player("Alex");
            t.world.getBlockAt(0, 63, 0).setType(Material.STONE);
            t.server.tick(40);
            assertEquals(125, t.xp(p, "exploration"));
        } finally {
            t.close();
        }
    }

    @Test
    void firstFindsPayInFullPastTheRateLimit() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // The cap is turned on at 30 per second and reloaded, yet the 125 of first finds in
            // one tick is paid in full.
            MiningTest.edit(t, "exploration.yml", "enabled: false\n      max_xp_per_second: 300", "enabled: true\n      max_xp_per_second: 30");
            t.command(t.server.getConsoleSender(), "rsr");
            StubPlayer p = t.player("Alex");
            assertEquals(125, onFloor(t, p));
        }
    }

    @Test
    void travelPaysNothingWhileFlyingGlidingRidingInCreativeOrSpectatorOrOffTheGround() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            long base = onFloor(t, p);
            // Each gate makes the player fly, glide, ride, switch to creative or spectator, or
            // rise 5 blocks off the floor; a 3-block walk in that state must pay nothing.
            List<Consumer<StubPlayer>> gates = List.of(q -> q.setFlying(true), q -> q.setGliding(true), q -> q.setInsideVehicle(true),
                    q -> q.setGameMode(GameMode.CREATIVE), q -> q.setGameMode(GameMode.SPECTATOR), q -> q.setLocation(q.getLocation().add(0, 5, 0)));
            for (int i = 0; i < gates.size(); i++) {
                gates.get(i).accept(p);
                walk(t, p, 3, 10);
                assertEquals(base, t.xp(p, "exploration"), "gate " + i);
                // State is reset and the player is sent back to spawn with a wait before the next
                // gate, whose assertion still expects base, so the return paid nothing.
                p.setFlying(false);
                p.setGliding(false);
                p.setInsideVehicle(false);
                p.setGameMode(GameMode.SURVIVAL);
                at(p, t.world, 0.5, 64);
                t.server.tick(10);
            }
            walk(t, p, 3, 10);
            assertEquals(base + 3, t.xp(p, "exploration"));
        }
    }

    @Test
    void largeJumpsTeleportsAndQuitsRestartTheSample() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            long base = onFloor(t, p);
            walk(t, p, 8, 10);
            assertEquals(base + 8, t.xp(p, "exploration"));
            // Quitting and rejoining pays nothing in the ticks that follow, so the sample starts
            // afresh.
            t.server.removePlayer(p);
            p = t.player("Alex");
            t.server.tick(10);
            assertEquals(base + 8, t.xp(p, "exploration"));

            // A 20-block jump pays nothing, and the 2-block walk after it pays 2, so the jump
            // restarted the sample.
            walk(t, p, 20, 10);
            assertEquals(base + 8, t.xp(p, "exploration"));
            walk(t, p, 2, 10);
            assertEquals(base + 10, t.xp(p, "exploration"));

            walk(t, p, 3.5, 10);
            assertEquals(base + 13, t.xp(p, "exploration"));
            Location to = p.getLocation().add(5, 0, 0);
            // The teleport event restarts the sample: the 5 blocks pay nothing, and the 0.5
            // carried from the last 3.5 is dropped, so the next 3.5 pays 3 rather than 4.
            t.server.getPluginManager().callEvent(new PlayerTeleportEvent(p, p.getLocation(), to));
            p.setLocation(to);
            t.server.tick(10);
            assertEquals(base + 13, t.xp(p, "exploration"));
            walk(t, p, 3.5, 10);
            assertEquals(base + 16, t.xp(p, "exploration"));
        }
    }

    @Test
    void biomesCountPerWorldAndLandmarksOnlyInTheirWorldAtTheHighestBlock() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            World other = t.server.createWorld("other");
            StubPlayer p = t.player("Alex");
            t.world.getBlockAt(0, 63, 0).setType(Material.STONE);
            t.world.getBlockAt(0, 100, 0).setType(Material.STONE);
            // With the spawn column topped at y 100, the first tick pays only plains; the landmark
            // pays later, once the player stands at y 90.
            t.server.tick(20);
            assertEquals(25, t.xp(p, "exploration"));
            at(p, other, 0.5, 101);
            t.server.tick(20);
            // While per_world is on, the other world's plains is a new find worth 25.
            assertEquals(50, t.xp(p, "exploration"));
            p.setGameMode(GameMode.CREATIVE);
            at(p, t.world, 0.5, 90);
            t.server.tick(20);
            // Creative blocks the landmark as well; back in survival it pays its 100.
            assertEquals(50, t.xp(p, "exploration"));
            p.setGameMode(GameMode.SURVIVAL);
            t.server.tick(20);
            assertEquals(150, t.xp(p, "exploration"));

            t.write("exploration.yml", t.file("exploration.yml").replace("per_world: true", "per_world: false"));
            t.command(t.server.getConsoleSender(), "runestoneskills reload");
            at(p, other, 0.5, 64);
            t.server.tick(20);
            // With per_world off, the other world's plains pays 25 once more and the main world's
            // plains then pays nothing, so one plains find now covers both worlds.
            assertEquals(175, t.xp(p, "exploration"));
            at(p, t.world, 0.5, 64);
            t.server.tick(20);
            assertEquals(175, t.xp(p, "exploration"));
        }
    }
}
