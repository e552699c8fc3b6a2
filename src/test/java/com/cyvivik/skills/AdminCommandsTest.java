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
            for (String f : List.of("mining.yml", "forestry.yml", "fishing.yml", "hunting.yml", "farming.yml", "cooking.yml", "strength.yml",
                    "defense.yml", "exploration.yml", "foraging.yml", "smithing.yml", "oregen_system.yml")) {
                assertTrue(new File(t.data, f).isFile(), f);
            }
            String config = t.file("config.yml");
            assertTrue(config.contains("auto_download: false") && config.contains("update_mode: missing_only"), config);
            assertTrue(t.server.getConsoleLines().stream().anyMatch(l -> l.contains("(mining=true, forestry=true, fishing=true, hunting=true, "
                    + "farming=true, cooking=true, strength=true, defense=true, exploration=true, foraging=true, smithing=true)")));
        }
    }

    @Test
    void reloadReadsEditedConfigs() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.write("fishing.yml", t.file("fishing.yml").replaceFirst("enabled: true", "enabled: false"));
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
            for (String c : List.of("runestoneskills reload", "rsr", "rso", "runestoneskills diag", "runestoneskills installoraxenassets",
                    "runestoneskills orestats")) {
                assertEquals(List.of("§cYou do not have permission to use this command."), t.command(p, c), c);
            }
        }
    }
}
