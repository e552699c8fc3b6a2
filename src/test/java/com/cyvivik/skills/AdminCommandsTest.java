/*
 * Starts the plugin on a stub server in a temporary folder and checks its admin side: the configs
 * written on first start, the skill summary in the console, reloading edited configs, refusing
 * players without permission, merging missing keys, the diag and Oraxen commands without Oraxen,
 * and orestats usage and tab completion. Each test opens its own TestServer in try-with-resources,
 * so the server is closed even when an assertion fails.
 */
package com.cyvivik.skills;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.StubPlayer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminCommandsTest {
    @TempDir
    Path dir;

    @Test
    void firstStartWritesTheConfigsAndLogsTheSkills() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // All twelve skill and ore-generation configs must exist as files after the first
            // start; the file name is the assertion message, so a failure names the missing file.
            for (String f : List.of("mining.yml", "forestry.yml", "fishing.yml", "hunting.yml", "farming.yml", "cooking.yml", "strength.yml",
                    "defense.yml", "exploration.yml", "foraging.yml", "smithing.yml", "oregen_system.yml")) {
                assertTrue(new File(t.data, f).isFile(), f);
            }
            String config = t.file("config.yml");
            assertTrue(config.contains("auto_download: false") && config.contains("update_mode: missing_only"), config);
            // One console line carries every skill's enabled flag in a fixed order, so with the
            // shipped defaults all eleven read true.
            assertTrue(t.server.getConsoleLines().stream().anyMatch(l -> l.contains("(mining=true, forestry=true, fishing=true, hunting=true, "
                    + "farming=true, cooking=true, strength=true, defense=true, exploration=true, foraging=true, smithing=true)")));
        }
    }

    @Test
    void reloadReadsEditedConfigs() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.write("fishing.yml", t.file("fishing.yml").replaceFirst("enabled: true", "enabled: false"));
            // The handler count is taken before the reload and after fishing is switched off in
            // its file; fewer handlers must remain afterwards, so the disabled skill's listeners
            // are not registered again.
            int handlers = t.server.getPluginManager().handlerCount(t.server.getPluginManager().getPlugin("RunestoneSkills"));
            assertEquals(List.of("§aRunestoneSkills reloaded."), t.command(t.server.getConsoleSender(), "runestoneskills reload"));
            assertTrue(t.server.getConsoleLines().stream().anyMatch(l -> l.contains("fishing=false")));
            int after = t.server.getPluginManager().handlerCount(t.server.getPluginManager().getPlugin("RunestoneSkills"));
            assertTrue(after < handlers, handlers + " -> " + after);
        }
    }

    @Test
    void playersWithoutThePermissionAreRefused() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StubPlayer p = t.player("Alex");
            // The list mixes full subcommands with the short commands rsr and rso; a player
            // without the permission gets the same single message for each one.
            for (String c : List.of("runestoneskills reload", "rsr", "rso", "runestoneskills diag", "runestoneskills installoraxenassets",
                    "runestoneskills orestats")) {
                assertEquals(List.of("§cYou do not have permission to use this command."), t.command(p, c), c);
            }
        }
    }

    @Test
    void missingKeysAreMergedAndTheAdminsValuesKept() throws Exception {
        // Only display_name is preset, so the start must add max_level from the defaults while
        // keeping the admin's Might.
        TestServer.preset(dir, "RunestoneSkills/strength.yml", "strength:\n  display_name: Might\n");
        try (TestServer t = TestServer.start(dir)) {
            String strength = t.file("strength.yml");
            assertTrue(strength.contains("display_name: Might") && strength.contains("max_level: 99"), strength);
            assertTrue(t.server.getConsoleLines().stream().anyMatch(l -> l.contains("Merged missing defaults into strength.yml")));
        }
    }

    @Test
    void diagAndOraxenCommandsWithoutOraxen() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            var console = t.server.getConsoleSender();
            List<String> diag = t.command(console, "runestoneskills diag");
            assertTrue(diag.get(2).contains("items=1 (existing=0), textures/ns=1 (existing=0), models/ns=1 (existing=0)"), diag.get(2));
            assertTrue(diag.get(5).endsWith(new File(t.dir.toFile(), "plugins/Oraxen/pack/textures/runestonemmo").getPath()), diag.get(5));
            assertEquals(List.of("§e[RunestoneSkills] Oraxen is not installed. Nothing to do."),
                    t.command(console, "runestoneskills installoraxenassets"));
        }
    }

    @Test
    void orestatsUsageAndTabCompletion() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            var console = t.server.getConsoleSender();
            // Bare orestats answers with two lines, an unknown subcommand gets the usage line, and
            // tab completion filters the four subcommands by the typed prefix.
            assertEquals(2, t.command(console, "runestoneskills orestats").size());
            assertEquals(List.of("§eUsage: /runestoneskills reload §7| §erunestoneskills installoraxenassets §7| §erunestoneskills diag §7| §erunestoneskills orestats [reset]"),
                    t.command(console, "runestoneskills foo"));
            assertEquals(List.of("reload"), t.server.tabComplete(console, "runestoneskills re"));
            assertEquals(List.of("reload", "installoraxenassets", "diag", "orestats"), t.server.tabComplete(console, "runestoneskills "));
            assertEquals(List.of("reset"), t.server.tabComplete(console, "runestoneskills orestats "));
        }
    }
}
