// Stand-in for a Paper server: a plain in-memory host that loads the plug-in jars of a server folder,
// runs console commands, ticks the scheduler and dispatches events. Tests start it in-process; Host runs it
// with a console.
package stubs.server;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class StubServer implements Server {
    private final File folder;
    private final Logger logger;
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubScheduler scheduler = new StubScheduler(this);
    private final Services services = new Services();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> players = new LinkedHashMap<>();
    private final List<String> consoleLines = new CopyOnWriteArrayList<>();
    private final Console console = new Console();
    private final Handler logHandler;
    final Map<String, Command> commands = new HashMap<>();
    final Map<String, File> files = new HashMap<>();
    private volatile Thread mainThread = Thread.currentThread();
    private Consumer<String> out = line -> { };

    /** A server serving the given folder; its plug-ins are the jars in folder/plugins and the extra locations. */
    public StubServer(File folder) {
        this.folder = folder;
        getPluginsFolder().mkdirs();
        this.logHandler = new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String line = getFormatter().format(r);
                consoleLines.add(line);
                out.accept(line);
            }

            @Override public void flush() { }

            @Override public void close() { }
        };
        logHandler.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                String name = r.getLoggerName();
                String text = (name.equals("Server") ? "" : "[" + name + "] ") + formatMessage(r);
                if (r.getThrown() != null) text += " " + r.getThrown();
                return "[" + r.getLevel().getName() + "] " + text;
            }
        });
        this.logger = pluginLogger("Server");
        Bukkit.setServer(this);
    }

    Logger pluginLogger(String name) {
        Logger l = Logger.getLogger(name);
        for (Handler h : l.getHandlers()) l.removeHandler(h);
        l.setUseParentHandlers(false);
        l.addHandler(logHandler);
        return l;
    }

    /** Sends each console line (log records and what the console is sent) also to this sink. */
    public void setOutput(Consumer<String> sink) { this.out = sink; }

    public File getFolder() { return folder; }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    /** Loads and enables every plug-in jar in plugins/ and each extra jar or class folder. */
    public void start(File... extra) {
        List<File> locations = new ArrayList<>();
        File[] jars = getPluginsFolder().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars, Comparator.comparing(File::getName));
            locations.addAll(Arrays.asList(jars));
        }
        locations.addAll(Arrays.asList(extra));
        pluginManager.loadAndEnable(locations);
    }

    /** Disables every plug-in, last enabled first, and stops the async threads. */
    public void stop() {
        pluginManager.disableAll();
        scheduler.shutdown();
    }

    /** Makes the calling thread the server's main thread. */
    public void claimMainThread() { mainThread = Thread.currentThread(); }

    public void tick() { scheduler.tick(); }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    /** Ticks until no one-shot task is queued and no async task runs (at most maxTicks). */
    public void settle(int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            scheduler.awaitAsync(10_000);
            if (!scheduler.hasPendingWork()) return;
            tick();
        }
    }

    public StubWorld createWorld(String name) {
        StubWorld w = new StubWorld(this, name);
        worlds.put(name, w);
        return w;
    }

    /** A player joins: the join event is fired and the player stands in the first world. */
    public StubPlayer addPlayer(String name) {
        World w = worlds.isEmpty() ? createWorld("world") : worlds.values().iterator().next();
        StubPlayer p = new StubPlayer(this, name, new org.bukkit.Location(w, 0.5, 64, 0.5));
        players.put(p.getUniqueId(), p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void removePlayer(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
    }

    public List<String> getConsoleLines() { return consoleLines; }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return c == null ? Collections.emptyList() : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    boolean permissionDefault(String permission, boolean op) {
        Boolean d = pluginManager.permissionDefaultsOp.get(permission);
        return d == null ? op : d;
    }

    @Override public Logger getLogger() { return logger; }

    @Override public StubPluginManager getPluginManager() { return pluginManager; }

    @Override public StubScheduler getScheduler() { return scheduler; }

    @Override public ServicesManager getServicesManager() { return services; }

    /**
     * Returns a snapshot copy, where Bukkit returns a live unmodifiable view of the online
     * players.
     */
    @Override public Collection<StubPlayer> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override public Player getPlayer(UUID id) { return players.get(id); }

    @Override
    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override
    public World getWorld(UUID uid) { return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null); }

    @Override public File getWorldContainer() { return folder; }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public File getUpdateFolderFile() { return new File(getPluginsFolder(), "update"); }

    @Override public Console getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        Command c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The console: it has every permission; what it is sent goes to the console output. */
    public final class Console implements CommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        @Override public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            consoleLines.add(message);
            out.accept(message);
        }

        /**
         * Always true in this stub, whereas Bukkit's console, though an operator, is still refused
         * a permission whose default is false.
         */
        @Override public boolean hasPermission(String permission) { return true; }

        @Override public boolean isOp() { return true; }

        public List<String> getMessages() { return messages; }
    }

    static final class Services implements ServicesManager {
        private record Reg(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) { }

        private final List<Reg> regs = new CopyOnWriteArrayList<>();

        @Override
        public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            // Fires no ServiceRegisterEvent here, though Bukkit's services manager fires one on
            // each registration.
            regs.add(new Reg(service, provider, plugin, priority));
        }

        @Override public void unregisterAll(Plugin plugin) { regs.removeIf(r -> r.plugin() == plugin); }

        @Override
        public <T> T load(Class<T> service) {
            return regs.stream().filter(r -> r.service() == service).max(Comparator.comparing(Reg::priority))
                    .map(r -> service.cast(r.provider())).orElse(null);
        }
    }
}
