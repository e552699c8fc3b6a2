// Stand-in for a Paper server's launcher: serves a server folder (plug-in jars in <folder>/plugins) with a console
// on standard input. Besides the plug-ins' commands the console knows: join <player>, op <player>,
// as <player> <command line>, stop.
package stubs.server;

import org.bukkit.entity.Player;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class Host {
    private static final String EOF = "\u0000eof";

    private Host() { }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "server");
        StubServer server = new StubServer(folder);
        server.setOutput(line -> System.out.println(line.replaceAll("§.", "")));
        server.createWorld("world");
        server.start();
        server.getLogger().info("Done. Type a command, or stop.");

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) { }
            input.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        boolean eof = false;
        while (true) {
            long start = System.currentTimeMillis();
            for (String line; (line = input.poll()) != null; ) {
                if (line.equals(EOF)) { eof = true; continue; }
                line = line.trim();
                if (line.startsWith("/")) line = line.substring(1);
                if (line.isEmpty()) continue;
                if (line.equalsIgnoreCase("stop")) { shutdown(server); return; }
                console(server, line);
            }
            server.tick();
            if (eof && !server.getScheduler().hasPendingWork()) { shutdown(server); return; }
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }

    private static void console(StubServer server, String line) {
        String[] p = line.split("\\s+", 3);
        if (p[0].equalsIgnoreCase("join") && p.length == 2) {
            server.addPlayer(p[1]);
            server.getLogger().info(p[1] + " joined the game");
        } else if (p[0].equalsIgnoreCase("op") && p.length == 2 && server.getPlayer(p[1]) != null) {
            server.getPlayer(p[1]).setOp(true);
            server.getLogger().info("Made " + p[1] + " a server operator");
        } else if (p[0].equalsIgnoreCase("as") && p.length == 3 && server.getPlayer(p[1]) != null) {
            Player player = server.getPlayer(p[1]);
            StubPlayer sp = (StubPlayer) player;
            int seen = sp.getMessages().size();
            server.dispatchCommand(player, p[2]);
            server.settle(200);
            for (String m : sp.getMessages().subList(seen, sp.getMessages().size())) {
                server.getLogger().info("[to " + player.getName() + "] " + m.replaceAll("§.", ""));
            }
        } else {
            server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private static void shutdown(StubServer server) {
        server.getLogger().info("Stopping the server");
        server.stop();
        System.exit(0);
    }
}
