package com.cyvivik.skills;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.SkillDef;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import stubs.server.StubPlayer;
import stubs.server.StubServer;
import stubs.server.StubWorld;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Starts the stand-in server in-process with RunestoneCore and the plug-in (from target/classes, as a server
 * loads its jar), with a config.yml whose updater is off unless a test writes its own first.
 */
public final class TestServer implements AutoCloseable {
    public static final File PLUGIN = new File(System.getProperty("plugin.classes", "target/classes"));
    public static final File CORE = new File(RunestoneCoreAPI.class.getProtectionDomain().getCodeSource().getLocation().getPath());

    public final Path dir;
    public final StubServer server;
    public final StubWorld world;
    public final File data;

    private TestServer(Path dir, File... extra) throws IOException {
        this.dir = dir;
        this.data = dir.resolve("plugins/RunestoneSkills").toFile();
        File config = new File(data, "config.yml");
        if (!config.exists()) {
            data.mkdirs();
            Files.writeString(config.toPath(), "updater:\n  enabled: false\n");
        }
        server = new StubServer(dir.toFile());
        world = server.createWorld("world");
        File[] all = new File[extra.length + 2];
        all[0] = CORE;
        all[1] = PLUGIN;
        System.arraycopy(extra, 0, all, 2, extra.length);
        server.start(all);
    }

    /** Writes a file under the server's plugins folder before a start, e.g. "RunestoneSkills/mining.yml". */
    public static void preset(Path dir, String file, String text) throws IOException {
        Path p = dir.resolve("plugins").resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    public static TestServer start(Path dir, File... extra) throws IOException { return new TestServer(dir, extra); }

    /** Stops this server and starts a new one on the same folder. */
    public TestServer restart(File... extra) throws IOException {
        close();
        return new TestServer(dir, extra);
    }

    public StubPlayer player(String name) { return server.addPlayer(name); }

    /** Runs the command line as the sender, lets its scheduled work finish, and returns what the sender was sent. */
    public List<String> command(CommandSender sender, String line) {
        List<String> log = sender instanceof Player p ? ((StubPlayer) p).getMessages() : server.getConsoleSender().getMessages();
        int seen = log.size();
        server.dispatchCommand(sender, line);
        server.settle(100);
        return List.copyOf(log.subList(seen, log.size()));
    }

    /** The player's total XP in a skill, read through the core as another plug-in would. */
    public long xp(Player player, String skill) {
        SkillDef def = RunestoneCoreAPI.get().getSkillsRegistry().get(skill);
        return def.progress().getTotalXp(player.getUniqueId());
    }

    public String file(String name) throws IOException { return Files.readString(new File(data, name).toPath()); }

    public void write(String name, String text) throws IOException { Files.writeString(new File(data, name).toPath(), text); }

    @Override
    public void close() { server.stop(); }
}
