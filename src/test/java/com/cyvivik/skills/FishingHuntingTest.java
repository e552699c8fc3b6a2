/*
 * Checks fishing and hunting XP by firing PlayerFishEvent, CreatureSpawnEvent and EntityDeathEvent
 * through the plugin manager and reading the skill XP back. The fishing helpers build the caught
 * thing as a mob or a dropped item, and a hook flagged as in or out of open water. The hunting
 * helpers fire the spawn event first so the plug-in knows the spawn reason before the death, and
 * set the killer on the victim. Config changes use this file's edit, which also reloads the
 * plug-in.
 */
package com.cyvivik.skills;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerFishEvent.State;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubEntity;
import stubs.server.StubPlayer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FishingHuntingTest {
    @TempDir
    Path dir;

    @Test
    void catchingAFishWithARodPaysTheFishDefault() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            assertEquals(12, landed(t, "Alex", Material.COD));
        }
    }

    @Test
    void treasureJunkAndEntityCatchesPayTheirDefaultsAndOverridesWin() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // One catch per angler: the shipped min_catch_interval_ms would hold back a second one.
            assertEquals(35, landed(t, "A", Material.NAME_TAG));
            assertEquals(6, landed(t, "B", Material.ROTTEN_FLESH));
            // ZOMBIE is an EntityType, so landed reports it as a CAUGHT_ENTITY catch.
            assertEquals(10, landed(t, "C", EntityType.ZOMBIE));
            // COD and SQUID get overrides, while SALMON and ZOMBIE keep their defaults of 12 and
            // 10.
            edit(t, "fishing.yml", "materials: {}", "materials: {COD: 20}", "entities: {}", "entities: {SQUID: 30}");
            assertEquals(20, landed(t, "D", Material.COD));
            assertEquals(12, landed(t, "E", Material.SALMON));
            assertEquals(30, landed(t, "F", EntityType.SQUID));
            assertEquals(10, landed(t, "G", EntityType.ZOMBIE));
        }
    }

    @Test
    void noFishingXpWithoutRodOutsideCatchesTooSoonOrOutOfOpenWater() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer bare = t.player("Bare");
            // Without a rod in hand, even a caught fish pays nothing.
            fish(t, bare, Material.COD, State.CAUGHT_FISH, true);
            assertEquals(0, t.xp(bare, "fishing"));

            StubPlayer p = angler(t, "Alex");
            // Only CAUGHT_FISH pays, so all of these states leave the XP at 0.
            for (State s : List.of(State.FISHING, State.BITE, State.REEL_IN, State.IN_GROUND, State.FAILED_ATTEMPT)) {
                fish(t, p, Material.COD, s, true);
            }
            assertEquals(0, t.xp(p, "fishing"));
            fish(t, p, Material.COD, State.CAUGHT_FISH, true);
            // The second catch comes straight after the first, inside min_catch_interval_ms, so
            // the total stays at 12.
            fish(t, p, Material.COD, State.CAUGHT_FISH, true);
            assertEquals(12, t.xp(p, "fishing"), "second catch inside min_catch_interval_ms");

            edit(t, "fishing.yml", "open_water_required: false", "open_water_required: true");
            StubPlayer q = angler(t, "Quinn");
            // openWater false builds a hook outside open water, which open_water_required now
            // refuses.
            fish(t, q, Material.COD, State.CAUGHT_FISH, false);
            assertEquals(0, t.xp(q, "fishing"));
            fish(t, q, Material.COD, State.CAUGHT_FISH, true);
            assertEquals(12, t.xp(q, "fishing"), "a refused catch does not start the interval");
        }
    }

    @Test
    void killingAListedMobPaysItsXpOrThePassiveDefault() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            kill(t, spawn(t, EntityType.ZOMBIE, SpawnReason.NATURAL), p);
            assertEquals(15, t.xp(p, "hunting"));
            // COW pays 12, taking the total from 15 to 27.
            kill(t, spawn(t, EntityType.COW, SpawnReason.NATURAL), p);
            assertEquals(27, t.xp(p, "hunting"), "COW is listed with 0, so it pays the passive default");
        }
    }

    @Test
    void noHuntingXpForUnlistedBlockedBabyNamedTamedOrUnkilledMobs() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // Blocks spawner-spawned mobs and lists WOLF at 5 beside COW, so the first wolf is a
            // listed mob and only its tamed state stops the pay.
            edit(t, "hunting.yml", "blocked_spawn_reasons: []", "blocked_spawn_reasons: [spawner]", "COW: 0", "COW: 0\n        WOLF: 5");
            StubPlayer p = t.player("Alex");
            // Each of these kills is refused for one reason: an unlisted creeper, the spawner
            // reason, a baby, a custom name, a tame, and no killer.
            kill(t, spawn(t, EntityType.CREEPER, SpawnReason.NATURAL), p);
            kill(t, spawn(t, EntityType.ZOMBIE, SpawnReason.SPAWNER), p);
            LivingEntity calf = spawn(t, EntityType.COW, SpawnReason.BREEDING);
            ((Ageable) calf).setBaby();
            kill(t, calf, p);
            LivingEntity named = spawn(t, EntityType.ZOMBIE, SpawnReason.NATURAL);
            named.customName(Component.text("Bob"));
            kill(t, named, p);
            LivingEntity pet = spawn(t, EntityType.WOLF, SpawnReason.NATURAL);
            ((Tameable) pet).setTamed(true);
            kill(t, pet, p);
            // A null killer stands for a death no player caused.
            kill(t, spawn(t, EntityType.ZOMBIE, SpawnReason.NATURAL), null);
            assertEquals(0, t.xp(p, "hunting"));

            // 5 for the untamed wolf plus 15 for the zombie gives 20.
            kill(t, spawn(t, EntityType.WOLF, SpawnReason.NATURAL), p);
            kill(t, spawn(t, EntityType.ZOMBIE, SpawnReason.NATURAL), p);
            assertEquals(20, t.xp(p, "hunting"), "an untamed wolf and a naturally spawned zombie pay");
        }
    }

    /**
     * Puts a fishing rod in the main hand, which a paying catch requires.
     */
    private static StubPlayer angler(TestServer t, String name) {
        StubPlayer p = t.player(name);
        p.getInventory().setItemInMainHand(new ItemStack(Material.FISHING_ROD));
        return p;
    }

    /** A fresh angler lands the item (Material) or the mob (EntityType); returns its fishing XP. */
    private static long landed(TestServer t, String name, Object what) {
        // A fresh player per call means min_catch_interval_ms never holds back a catch made here.
        StubPlayer p = angler(t, name);
        // Entity types are landed as CAUGHT_ENTITY and materials as CAUGHT_FISH, always in open
        // water.
        fish(t, p, what, what instanceof EntityType ? State.CAUGHT_ENTITY : State.CAUGHT_FISH, true);
        return t.xp(p, "fishing");
    }

    private static void fish(TestServer t, Player p, Object what, State state, boolean openWater) {
        Location at = p.getLocation();
        // An EntityType becomes a mob at the player's spot; anything else is cast to Material and
        // becomes a dropped item of it, so any other type throws here.
        Entity caught = what instanceof EntityType e ? StubEntity.create(e, at) : StubEntity.item(new ItemStack((Material) what), at);
        t.server.getPluginManager().callEvent(new PlayerFishEvent(p, caught, StubEntity.hook(at, openWater), state));
    }

    private static LivingEntity spawn(TestServer t, EntityType type, SpawnReason reason) {
        // All mobs spawn at (5, 64, 5) in the main world, and the spawn event is fired before any
        // death.
        LivingEntity e = (LivingEntity) StubEntity.create(type, new Location(t.world, 5, 64, 5));
        t.server.getPluginManager().callEvent(new CreatureSpawnEvent(e, reason));
        return e;
    }

    private static void kill(TestServer t, LivingEntity victim, Player killer) {
        ((StubEntity.Living) victim).setKiller(killer);
        t.server.getPluginManager().callEvent(new EntityDeathEvent(victim, new ArrayList<>()));
    }

    /** Replaces each (from, to) pair in the file, then reloads the plug-in. */
    static void edit(TestServer t, String file, String... pairs) throws IOException {
        // Pairs are applied in order to the running text, so a later pair can match text an
        // earlier one wrote; an odd number of strings throws at pairs[i + 1].
        String text = t.file(file);
        for (int i = 0; i < pairs.length; i += 2) {
            // Fails the test when the shipped file no longer holds the searched text, rather than
            // writing it back unchanged.
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        t.write(file, text);
        // Reloads after writing so the plug-in reads the edited file before the next event.
        t.command(t.server.getConsoleSender(), "runestoneskills reload");
    }
}
