/*
 * Checks how the plugin registers its skills with the core: each enabled skill appears in the core
 * registry with the id, display name and level cap from its YAML, and the RunestoneSkillRegistry
 * service lists them after a combat entry. It also drives XP through each SkillDef's add and set
 * functions. It checks that skills are registered again on reload, that all are unregistered when
 * the plugin is disabled, and that XP is kept across a reload and a restart.
 */
package com.cyvivik.skills;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneSkillRegistry;
import com.cyvivik.core.api.SkillDef;
import org.bukkit.Material;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubPlayer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRegistrationTest {
    static final List<String> SKILLS = List.of("mining", "forestry", "fishing", "hunting", "farming", "cooking", "strength", "defense",
            "exploration", "foraging", "smithing");

    @TempDir
    Path dir;

    /**
     * Looks a skill up in the core registry; null means the skill is not registered.
     */
    private static SkillDef def(String id) { return RunestoneCoreAPI.get().getSkillsRegistry().get(id); }

    private static String describe(SkillDef d) { return d == null ? null : d.id() + "/" + d.displayName() + "/" + d.maxLevel(); }

    /**
     * Returns the service's skills as id/name/cap strings in list order, or null when no provider
     * is registered.
     */
    private static List<String> service(TestServer t) {
        RunestoneSkillRegistry r = t.server.getServicesManager().load(RunestoneSkillRegistry.class);
        return r == null ? null : r.getSkills().stream().map(s -> s.id() + "/" + s.displayName() + "/" + s.maxLevel()).toList();
    }

    /**
     * Builds the default form, so mining gives mining/Mining/99.
     */
    private static String expected(String id) { return id + "/" + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "/99"; }

    @Test
    void everyEnabledSkillIsRegisteredFromItsConfig() throws Exception {
        // Strength gets a custom name and a cap of 120, and defense is disabled, while every other
        // skill keeps its defaults.
        TestServer.preset(dir, "RunestoneSkills/strength.yml", "strength:\n  display_name: Might\n  max_level: 120\n");
        TestServer.preset(dir, "RunestoneSkills/defense.yml", "defense:\n  enabled: false\n");
        try (TestServer t = TestServer.start(dir)) {
            for (String id : SKILLS) {
                if (!id.equals("strength") && !id.equals("defense")) assertEquals(expected(id), describe(def(id)));
            }
            assertEquals("strength/Might/120", describe(def("strength")));
            assertNull(def("defense"));
        }
    }

    @Test
    void theCoreReadsAddsAndSetsXpThroughTheSkillDef() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            UUID id = p.getUniqueId();
            p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            t.world.getBlockAt(0, 60, 0).setType(Material.STONE);
            // Breaking one stone with an iron pickaxe pays 1 mining XP through the listener before
            // the core's own calls are tried.
            t.server.getPluginManager().callEvent(new BlockBreakEvent(t.world.getBlockAt(0, 60, 0), p));
            assertEquals(1, t.xp(p, "mining"));
            assertTrue(def("mining").addXp().addXp(id, 10, "test"));
            assertEquals(11, t.xp(p, "mining"));
            assertTrue(def("mining").setTotalXp().setTotalXp(id, 500, "test"));
            assertEquals(500, t.xp(p, "mining"));
        }
    }

    @Test
    void addingNothingIsRefusedAndNegativeTotalsBecomeZeroForEverySkill() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            for (String skill : SKILLS) {
                SkillDef d = def(skill);
                // For every skill a positive add succeeds, zero and negative adds return false and
                // change nothing, and a negative total is stored as 0.
                assertTrue(d.addXp().addXp(p.getUniqueId(), 7, "test"), skill);
                assertFalse(d.addXp().addXp(p.getUniqueId(), 0, "test"), skill);
                assertFalse(d.addXp().addXp(p.getUniqueId(), -3, "test"), skill);
                assertEquals(7, t.xp(p, skill), skill);
                d.setTotalXp().setTotalXp(p.getUniqueId(), -20, "test");
                assertEquals(0, t.xp(p, skill), skill);
            }
            // strength and defense are kept apart from each other and from the listener-fed skills
            def("strength").addXp().addXp(p.getUniqueId(), 40, "test");
            assertEquals(List.of(40L, 0L, 0L), List.of(t.xp(p, "strength"), t.xp(p, "defense"), t.xp(p, "mining")));
        }
    }

    @Test
    void theServiceListsCombatAndTheEnabledSkills() throws Exception {
        TestServer.preset(dir, "RunestoneSkills/fishing.yml", "fishing:\n  enabled: false\n");
        TestServer.preset(dir, "RunestoneSkills/smithing.yml", "smithing:\n  display_name: Forge\n  max_level: 60\n");
        try (TestServer t = TestServer.start(dir)) {
            // Combat comes first, then the enabled skills in the plugin's order; fishing is
            // missing because its file disables it, and smithing shows its preset name and cap.
            assertEquals(List.of("combat/Combat/99", expected("mining"), expected("forestry"), expected("hunting"), expected("farming"),
                    expected("cooking"), expected("strength"), expected("defense"), expected("exploration"), expected("foraging"),
                    "smithing/Forge/60"), service(t));
        }
    }

    @Test
    void reloadRegistersAgainFromEditedConfigsAndDisablingUnregistersAll() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.write("mining.yml", t.file("mining.yml").replace("display_name: Mining", "display_name: Delving").replace("max_level: 99", "max_level: 70"));
            t.write("fishing.yml", t.file("fishing.yml").replaceFirst("enabled: true", "enabled: false"));
            // The short command rsr reloads like runestoneskills reload, so the edited mining name
            // and cap and the disabled fishing take effect.
            t.command(t.server.getConsoleSender(), "rsr");
            assertEquals("mining/Delving/70", describe(def("mining")));
            assertNull(def("fishing"));
            assertTrue(service(t).contains("mining/Delving/70") && !service(t).contains(expected("fishing")), String.valueOf(service(t)));

            // Disabling the plugin must remove every skill from the registry and drop the service
            // provider.
            t.server.getPluginManager().disablePlugin(t.server.getPluginManager().getPlugin("RunestoneSkills"));
            for (String id : SKILLS) assertNull(def(id), id);
            assertNull(service(t));
        }
    }

    @Test
    void xpEarnedBeforeReloadOrStopIsThereAfterTheNextStart() throws Exception {
        // A plain try/finally is used because restart returns a new TestServer assigned to t, and
        // a try-with-resources variable cannot be reassigned.
        TestServer t = TestServer.start(dir);
        try {
            StubPlayer p = t.player("Alex");
            def("defense").addXp().addXp(p.getUniqueId(), 25, "test");
            t.command(t.server.getConsoleSender(), "runestoneskills reload");
            assertEquals(25, t.xp(p, "defense"));
            // After the reload, data.yml already holds defense's 25.
            assertTrue(t.file("data.yml").contains("defense: 25"), t.file("data.yml"));
            def("mining").addXp().addXp(p.getUniqueId(), 9, "test");
            // Mining's 9, added after the reload, must survive the stop and start inside restart
            // along with defense's 25.
            t = t.restart();
            assertEquals(List.of(25L, 9L), List.of(t.xp(p, "defense"), t.xp(p, "mining")));
        } finally {
            t.close();
        }
    }
}
