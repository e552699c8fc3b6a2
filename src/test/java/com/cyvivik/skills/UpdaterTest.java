/*
 * Points the plug-in's updater at a local repository server that serves jar files from a temporary
 * folder. The tests check the startup check, the join notice for ops and admins, the automatic
 * download and the timed checks. start writes config.yml with api_url set to the repository's port
 * plus each test's extra updater lines, then starts and settles the server. The repository is
 * created once per test and stopped afterwards, and found counts how often the newer-version line
 * was logged.
 */
package com.cyvivik.skills;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.repository.RepositoryServer;
import stubs.server.StubPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdaterTest {
    /**
     * Logged when the repository holds 1.2.0 and the running plug-in reports 1.0.0.
     */
    static final String FOUND = "[Updater] Update available for RunestoneSkills: current=1.0.0, latest=1.2.0";

    @TempDir
    Path dir;
    @TempDir
    Path repo;
    /**
     * Started lazily by start and shared by every server a test boots, so each boot sees the files
     * that repo holds at that moment.
     */
    HttpServer server;

    @AfterEach
    void stopRepository() {
        if (server != null) server.stop(0);
    }

    @Test
    void startupCheckLogsOnlyANewerVersionAndSurvivesTheRepositoryDown() throws Exception {
        Files.write(repo.resolve("RunestoneSkills-1.2.0.jar"), new byte[] {1});
        TestServer t = start("");
        assertEquals(1, found(t));
        t.close();

        Files.delete(repo.resolve("RunestoneSkills-1.2.0.jar"));
        Files.write(repo.resolve("RunestoneSkills-1.0.0.jar"), new byte[] {1});
        // With only an equal and an older version present, a check must log nothing.
        Files.write(repo.resolve("RunestoneSkills-0.9.5.jar"), new byte[] {1});
        t = start("");
        assertTrue(t.server.getConsoleLines().stream().noneMatch(l -> l.contains("[Updater]")), t.server.getConsoleLines().toString());
        t.close();

        // The field stays set, so start does not restart the repository and the updater aims at a
        // closed port; boot and reload must still succeed.
        server.stop(0);
        t = start("");
        assertTrue(t.server.getConsoleLines().stream().noneMatch(l -> l.contains("[Updater]")), t.server.getConsoleLines().toString());
        assertEquals(List.of("§aRunestoneSkills reloaded."), t.command(t.server.getConsoleSender(), "runestoneskills reload"));
        t.close();
    }

    @Test
    void theFirstOpOrAdminToJoinAfterAnUpdateIsToldOncePerBoot() throws Exception {
        Files.write(repo.resolve("RunestoneSkills-1.2.0.jar"), new byte[] {1});
        try (TestServer t = start("")) {
            // Alex is not op, so join fires no extra event, and Alex's message list stays empty.
            StubPlayer alex = join(t, "Alex", false);
            StubPlayer op = join(t, "Op", true);
            StubPlayer op2 = join(t, "Op2", true);
            assertEquals(List.of(), alex.getMessages());
            assertEquals(List.of("§7[§bRunestoneSkills§7] §eUpdate available: §f1.0.0 §7→ §a1.2.0§7. Restart to apply."), op.getMessages());
            // Op2 also joins as op but gets nothing, because the notice already went to the first
            // op of this boot.
            assertEquals(List.of(), op2.getMessages());
        }
        // A new boot on the same folder resets the once-per-boot notice; a non-op holding the
        // admin permission receives it.
        try (TestServer t = start("")) {
            StubPlayer admin = t.player("Admin");
            admin.addPermission("runestone.skills.admin");
            t.server.getPluginManager().callEvent(new PlayerJoinEvent(admin));
            assertEquals(1, admin.getMessages().size());
        }
    }

    @Test
    void autoDownloadPutsTheWholeJarInTheUpdateFolder() throws Exception {
        // 300,000 bytes from a fixed seed; the whole array must match the downloaded file byte for
        // byte.
        byte[] jar = new byte[300_000];
        new Random(8).nextBytes(jar);
        Files.write(repo.resolve("RunestoneSkills-1.2.0.jar"), jar);
        try (TestServer t = start("  auto_download: true\n")) {
            // Loaded from target/classes, the plug-in has no jar name of its own and falls back to its name.
            assertArrayEquals(jar, Files.readAllBytes(dir.resolve("plugins/update/RunestoneSkills.jar")));
            assertTrue(t.server.getConsoleLines().stream().anyMatch(l -> l.contains("[Updater] Downloaded RunestoneSkills 1.2.0 to update folder.")));
        }
    }

    @Test
    void theIntervalRepeatsTheCheckOnTheTimer() throws Exception {
        Files.write(repo.resolve("RunestoneSkills-1.2.0.jar"), new byte[] {1});
        // One minute is 1200 ticks at 20 per second; with the startup check off, nothing is logged
        // before the first interval.
        try (TestServer t = start("  check_on_startup: false\n  check_interval_minutes: 1\n")) {
            assertEquals(0, found(t));
            t.server.tick(1200);
            // Lets the check started by the timer finish before the log is counted.
            t.server.settle(1);
            assertEquals(1, found(t));
            t.server.tick(1200);
            t.server.settle(1);
            assertEquals(2, found(t));
        }
    }

    @Test
    void aDisabledUpdaterChecksNothing() throws Exception {
        Files.write(repo.resolve("RunestoneSkills-1.2.0.jar"), new byte[] {1});
        // enabled: false overrides the interval and auto_download: there is no notice, no log line
        // and no update folder.
        try (TestServer t = start("  enabled: false\n  check_interval_minutes: 1\n  auto_download: true\n")) {
            t.server.tick(1200);
            t.server.settle(1);
            assertEquals(List.of(), join(t, "Op", true).getMessages());
            assertTrue(t.server.getConsoleLines().stream().noneMatch(l -> l.contains("[Updater]")));
            assertTrue(Files.notExists(dir.resolve("plugins/update")));
        }
    }

    /** Starts the repository stand-in on the repo folder (if not running) and the server with the updater pointing at it. */
    private TestServer start(String extra) throws Exception {
        // Port 0 gives a free port, which is read back for api_url.
        if (server == null) server = RepositoryServer.start(0, repo);
        TestServer.preset(dir, "RunestoneSkills/config.yml", "updater:\n  api_url: http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1\n" + extra);
        TestServer t = TestServer.start(dir);
        // Lets the startup check finish before a test reads the logs.
        t.server.settle(100);
        return t;
    }

    /** A player joins; an op is made op and joins again, as an op joins on a real server. */
    private static StubPlayer join(TestServer t, String name, boolean op) {
        StubPlayer p = t.player(name);
        if (op) {
            p.setOp(true);
            t.server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        }
        return p;
    }

    private static long found(TestServer t) {
        return t.server.getConsoleLines().stream().filter(l -> l.contains(FOUND)).count();
    }
}
