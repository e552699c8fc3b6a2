// Stand-in of the remote plug-in repository's HTTP API, as asked by the plug-in's updater
// (latest version lookup and version download). Serves jars named <slug>-<version>.jar from a folder.
package stubs.repository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class RepositoryServer {

    public static final String API = "/api/v1";
    private static final String PROJECTS = API + "/projects/";

    private RepositoryServer() {}

    /** Usage: RepositoryServer <port, 0 = any free> <folder with slug-version.jar files> */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: RepositoryServer <port> <jar folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Repository stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + API);
    }

    /** Starts the server on 127.0.0.1; the bound port is server.getAddress().getPort(). */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PROJECTS, exchange -> {
            try (exchange) {
                handle(exchange, folder);
            }
        });
        server.start();
        return server;
    }

    // Paths: {slug}/versions/latest, {slug}/versions, {slug}/versions/{version}/download (query strings ignored)
    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PROJECTS.length()).split("/");
        String slug = parts[0];
        if (parts.length == 2 && parts[1].equals("versions")
                || parts.length == 3 && parts[1].equals("versions") && parts[2].equals("latest")) {
            String latest = latestVersion(folder, slug);
            if (latest == null) {
                send(exchange, 404, "text/plain", "No versions".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String json = "{\"name\":\"" + latest + "\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 4 && parts[1].equals("versions") && parts[3].equals("download")) {
            Path jar = folder.resolve(slug + "-" + parts[2] + ".jar");
            if (!Files.isRegularFile(jar)) {
                send(exchange, 404, "text/plain", "No such version".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/java-archive", Files.readAllBytes(jar));
        } else {
            send(exchange, 404, "text/plain", "Unknown path".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Highest version among <slug>-<version>.jar files in the folder, or null when there is none. */
    static String latestVersion(Path folder, String slug) throws IOException {
        String best = null;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = p.getFileName().toString();
                int dash = name.lastIndexOf('-');
                if (!name.endsWith(".jar") || dash < 0 || !name.substring(0, dash).equals(slug)) continue;
                String version = name.substring(dash + 1, name.length() - ".jar".length());
                if (!version.isEmpty() && (best == null || compare(version, best) > 0)) best = version;
            }
        }
        return best;
    }

    /** Compares dotted versions numerically part by part; missing parts count as 0. */
    static int compare(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int c = Integer.compare(number(i < as.length ? as[i] : ""), number(i < bs.length ? bs[i] : ""));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int number(String s) {
        int n = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) n = n * 10 + (s.charAt(i) - '0');
        return n;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
