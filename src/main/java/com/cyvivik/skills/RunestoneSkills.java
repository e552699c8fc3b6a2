/*
 * Starts, stops and reloads a group of skill subsystems inside a Bukkit plugin, and checks for
 * plugin updates. bootAll copies and merges each bundled YAML default, loads every skill config,
 * and builds XP managers that all share one SkillsDataManager. It then registers listeners for the
 * enabled skills and publishes skill definitions both to the core registry and to the Bukkit
 * services manager. shutdownAll undoes this in reverse: it saves data, stops services, cancels
 * every task the plugin owns, unregisters listeners, services and core skills, and nulls the
 * references. onEnable wires the updater and the admin commands once and then calls bootAll; a
 * reload runs shutdownAll and then bootAll on the main thread and re-arms the updater pieces that
 * shutdownAll removed.
 */
package com.cyvivik.skills;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneSkillRegistry;
import com.cyvivik.core.api.SkillDef;
import com.cyvivik.core.api.SkillsRegistry;
import com.cyvivik.skills.cooking.CookingCampfireListener;
import com.cyvivik.skills.cooking.CookingConfig;
import com.cyvivik.skills.cooking.CookingCookListener;
import com.cyvivik.skills.cooking.CookingCraftListener;
import com.cyvivik.skills.cooking.CookingXpManager;
import com.cyvivik.skills.data.SkillsDataManager;
import com.cyvivik.skills.defense.DefenseConfig;
import com.cyvivik.skills.exploration.ExplorationConfig;
import com.cyvivik.skills.exploration.ExplorationListener;
import com.cyvivik.skills.exploration.ExplorationService;
import com.cyvivik.skills.exploration.ExplorationStateStore;
import com.cyvivik.skills.exploration.ExplorationXpManager;
import com.cyvivik.skills.farming.FarmingConfig;
import com.cyvivik.skills.farming.FarmingListener;
import com.cyvivik.skills.farming.FarmingXpManager;
import com.cyvivik.skills.farming.FarmlandTrampleListener;
import com.cyvivik.skills.fishing.FishingConfig;
import com.cyvivik.skills.fishing.FishingListener;
import com.cyvivik.skills.fishing.FishingXpManager;
import com.cyvivik.skills.foraging.ForagingConfig;
import com.cyvivik.skills.foraging.ForagingListener;
import com.cyvivik.skills.foraging.ForagingXpManager;
import com.cyvivik.skills.forestry.ForestryConfig;
import com.cyvivik.skills.forestry.ForestryListener;
import com.cyvivik.skills.forestry.ForestryXpManager;
import com.cyvivik.skills.hunting.HuntingConfig;
import com.cyvivik.skills.hunting.HuntingListener;
import com.cyvivik.skills.hunting.HuntingXpManager;
import com.cyvivik.skills.mining.MiningConfig;
import com.cyvivik.skills.mining.MiningListener;
import com.cyvivik.skills.mining.MiningXpManager;
import com.cyvivik.skills.smithing.SmithingConfig;
import com.cyvivik.skills.smithing.SmithingListener;
import com.cyvivik.skills.smithing.SmithingXpManager;
import com.cyvivik.skills.strength.StrengthConfig;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runestone Skills plugin main class.
 */
public final class RunestoneSkills extends JavaPlugin {
    /**
     * Fallback base URL for both the version lookup and the jar download whenever updater.api_url
     * is missing; ensureUpdaterDefaults also writes it into config.yml on first run.
     */
    private static final String DEFAULT_UPDATER_API = "https://hangar.papermc.io/api/v1";
    // Core skills
    private MiningConfig miningConfig;
    private MiningXpManager miningXp;
    /**
     * The single per-player XP store behind every XP manager and every core registry callback.
     * bootAll creates and loads it before any manager is built, and shutdownAll saves it first. It
     * is replaced rather than nulled on reload.
     */
    private SkillsDataManager dataManager;
    private ForestryConfig forestryConfig;
    private ForestryXpManager forestryXp;
    private FishingConfig fishingConfig;
    private FishingXpManager fishingXp;
    private HuntingConfig huntingConfig;
    private HuntingXpManager huntingXp;
    private FarmingConfig farmingConfig;
    private FarmingXpManager farmingXp;
    private CookingConfig cookingConfig;
    private CookingXpManager cookingXp;

    // Strength, Defense
    private StrengthConfig strengthConfig;
    /**
     * Strength and defense get only a config here, with no XP manager or listener in this class.
     * Their XP can change only through the callbacks that registerDataBackedSkill hands to the
     * core registry.
     */
    private DefenseConfig defenseConfig;
    // Exploration + Foraging
    private ExplorationConfig explorationConfig;
    private ExplorationXpManager explorationXp;
    /**
     * Created and loaded on every boot whether or not exploration is enabled, and saved in
     * shutdownAll, so exploration state survives even while the skill is turned off.
     */
    private ExplorationStateStore explorationState;
    /**
     * Exists only when exploration is enabled, so it can be null while explorationState is not;
     * shutdownAll checks for null before stopping it.
     */
    private ExplorationService explorationService;
    private ForagingConfig foragingConfig;
    private ForagingXpManager foragingXp;
    // Smithing
    private SmithingConfig smithingConfig;
    private SmithingXpManager smithingXp;

    // Anti abuse: player-placed/respawn tracker
    private com.cyvivik.skills.antiabuse.PlacedBlockTracker placedTracker;
    /**
     * Id of the placed-block autosave timer, or -1 when none is scheduled. shutdownAll resets it
     * to -1, but the timer itself is stopped by cancelTasks on the whole plugin, not by this id.
     */
    private int placedAutosaveTaskId = -1;
    // Track which skills we actually registered with the core for clean unregistration on reload
    private final java.util.Set<String> lastRegisteredSkillIds = new java.util.LinkedHashSet<>();

    // Oraxen ore generation subsystem
    private com.cyvivik.skills.mining.worldgen.OreGenManager oreGenManager;
    /**
     * Set only when mining is enabled and loadFromResource returns an enabled manager. Otherwise
     * both ore-gen fields stay null, and shutdownAll skips unregister and stop.
     */
    private com.cyvivik.skills.mining.worldgen.MiningWorldgenRegistrar oreGenRegistrar;

    // Updater state
    private volatile boolean updaterUpdateAvailable = false;
    /**
     * These flags are volatile because the async updater thread writes them while the join
     * listener reads them on the main thread. The latest version stays null until a check finds a
     * newer release.
     */
    private volatile String updaterLatestVersion = null;
    /**
     * Once true, the join listener stops announcing and the periodic check skips its broadcast.
     * Both paths set it only after messaging at least one admin, and nothing in this class resets
     * it.
     */
    private volatile boolean updaterNotifiedThisBoot = false;
    /**
     * Stays -1 when the updater is disabled or the interval is zero or negative. tryReload only
     * uses it to decide whether a timer was running and must be scheduled again.
     */
    private int updaterRepeatingTaskId = -1;
    /**
     * Created only when notify_ops is on and kept across reloads, so tryReload can register the
     * same instance again after shutdownAll has unregistered it.
     */
    private org.bukkit.event.Listener updaterJoinListener;

    /**
     * Runs once per enable. The updater and the commands are set up here rather than in bootAll,
     * so a reload does not rebuild them. The default keys are written first so that every
     * getConfig read below sees them.
     */
    @Override
    public void onEnable() {
        // Ensure updater defaults exist without touching player configs
        ensureUpdaterDefaults();
        // Ensure Oraxen installer defaults exist
        ensureOraxenInstallerDefaults();
        // Begin updater check immediately without blocking the main thread
        if (getConfig().getBoolean("updater.enabled", true)) {
            // The one-shot startup check is independent of the repeating timer below; either can
            // be turned off without affecting the other.
            if (getConfig().getBoolean("updater.check_on_startup", true)) {
                runUpdaterAsyncCheck();
            }
            // The interval is in minutes; zero or a negative value disables periodic checks
            // entirely, and updaterRepeatingTaskId then stays -1.
            long minutes = getConfig().getLong("updater.check_interval_minutes", 360L);
            if (minutes > 0) {
                // Converts minutes to server ticks at 20 ticks per second. For example, the
                // default 360 gives 360*60*20 = 432000 ticks. The same value is the initial delay,
                // so the first timed check fires one full period after enable.
                long period = Math.max(1, minutes) * 60L * 20L;
                // Scheduled asynchronously so that the HTTP calls inside updaterCheckAndHandle
                // never block the main thread.
                this.updaterRepeatingTaskId = org.bukkit.Bukkit.getScheduler()
                        .runTaskTimerAsynchronously(this, this::safeUpdaterCheckAndHandle, period, period)
                        .getTaskId();
            }
            if (getConfig().getBoolean("updater.notify_ops", true)) {
                this.updaterJoinListener = new org.bukkit.event.Listener() {
                    @org.bukkit.event.EventHandler
                    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
                        // Stays silent until some check has found a newer version, and stops once
                        // an admin has been told, either here or by the broadcast in
                        // updaterCheckAndHandle.
                        if (!updaterUpdateAvailable || updaterNotifiedThisBoot) return;
                        org.bukkit.entity.Player p = e.getPlayer();
                        // Ops qualify even without the admin permission; everyone else needs
                        // runestone.skills.admin.
                        if (p.isOp() || p.hasPermission("runestone.skills.admin")) {
                            // Shows the running version from plugin metadata next to the newest
                            // version stored by the last successful check.
                            p.sendMessage("§7[§bRunestoneSkills§7] §eUpdate available: §f" + getPluginMeta().getVersion() + " §7→ §a" + updaterLatestVersion + "§7. Restart to apply.");
                            updaterNotifiedThisBoot = true;
                        }
                    }
                };
                // Registered with this plugin as owner, so HandlerList.unregisterAll in
                // shutdownAll removes it; tryReload then registers it again.
                org.bukkit.Bukkit.getPluginManager().registerEvents(updaterJoinListener, this);
            }
        }

        // Admin command: /runestoneskills <reload|installoraxenassets|diag|orestats reset>
        PluginCommand cmd = getCommand("runestoneskills");
        // getCommand returns null when the plugin descriptor does not declare the command; in that
        // case none of the subcommands below are wired.
        if (cmd != null) {
            // Dispatches on the first argument, and each branch checks the admin permission on its
            // own. Every path returns true, so Bukkit never prints the descriptor usage text; any
            // unmatched input falls through to the usage line at the end.
            cmd.setExecutor(new CommandExecutor() {
                @Override
                public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                    // Reload matches only when it is the sole argument; "reload now" falls through
                    // to the usage message.
                    if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                        if (!sender.hasPermission("runestone.skills.admin")) {
                            sender.sendMessage("§cYou do not have permission to use this command.");
                            return true;
                        }
                        // Reload touches listeners, the scheduler and services, so a call arriving
                        // off the main thread is deferred to the next main-thread tick instead of
                        // running in place.
                        if (!org.bukkit.Bukkit.isPrimaryThread()) {
                            org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () -> tryReload(sender));
                            return true;
                        }
                        tryReload(sender);
                        return true;
                    }
                    if (args.length == 1 && args[0].equalsIgnoreCase("installoraxenassets")) {
                        if (!sender.hasPermission("runestone.skills.admin")) {
                            sender.sendMessage("§cYou do not have permission to use this command.");
                            return true;
                        }
                        // Run installer asynchronously to avoid blocking the server thread
                        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(RunestoneSkills.this, () -> {
                            com.cyvivik.skills.oraxen.OraxenAssetInstaller installer = new com.cyvivik.skills.oraxen.OraxenAssetInstaller(RunestoneSkills.this);
                            // Only the value overwrite_all, in any letter case, enables
                            // overwriting. Any other value, including a typo, behaves like
                            // missing_only.
                            String modeStr = getConfig().getString("oraxen_installer.update_mode", "missing_only");
                            boolean overwriteAll = modeStr.equalsIgnoreCase("overwrite_all");
                            boolean logActions = getConfig().getBoolean("oraxen_installer.log_actions", true);

                            // The presence check comes before install. When the check fails, no
                            // files are touched and the sender gets a notice instead of counts.
                            if (!installer.isOraxenPresent()) {
                                // Messages to the sender are scheduled back onto the main thread
                                // because this lambda runs on an async worker.
                                org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () ->
                                        sender.sendMessage("§e[RunestoneSkills] Oraxen is not installed. Nothing to do."));
                                return;
                            }
                            // Install runs on the async worker. Its counts are captured in res and
                            // reported from the main-thread task below.
                            com.cyvivik.skills.oraxen.OraxenAssetInstaller.Result res = installer.install(overwriteAll, logActions);
                            org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () -> {
                                sender.sendMessage("§a[RunestoneSkills] Oraxen assets install complete. Copied=" + res.copied + ", Skipped=" + res.skipped + ", Removed=" + res.removed + ", Failed=" + res.failed + ".");
                                // The per-file detail lines appear only when log_actions is on and
                                // the installer returned at least one message.
                                if (logActions && res.messages != null && !res.messages.isEmpty()) {
                                    sender.sendMessage("§7[Details] ----");
                                    for (String m : res.messages) sender.sendMessage("§7" + m);
                                }
                                sender.sendMessage("§7You may need to run §f/o reload all §7or restart to apply resource pack changes.");
                            });
                        });
                        return true;
                    }
                    if (args.length == 1 && args[0].equalsIgnoreCase("diag")) {
                        if (!sender.hasPermission("runestone.skills.admin")) {
                            sender.sendMessage("§cYou do not have permission to use this command.");
                            return true;
                        }
                        // Presence and probe data are gathered off the main thread and printed
                        // afterwards in one main-thread task, so all diagnostic lines arrive
                        // together.
                        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(RunestoneSkills.this, () -> {
                            com.cyvivik.skills.oraxen.OraxenAssetInstaller installer = new com.cyvivik.skills.oraxen.OraxenAssetInstaller(RunestoneSkills.this);
                            boolean oraxenPresent = installer.isOraxenPresent();
                            com.cyvivik.skills.oraxen.OraxenAssetInstaller.Probe probe = installer.probe();
                            org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () -> {
                                sender.sendMessage("§7[§bRunestoneSkills§7] §fDiagnostics:");
                                sender.sendMessage(" §8• Oraxen: " + (oraxenPresent ? "§aPASS§7 (detected)" : "§eWARN§7 (not detected)"));
                                // Locale.ROOT keeps the number formatting the same whatever the
                                // server's default locale is.
                                sender.sendMessage(String.format(java.util.Locale.ROOT,
                                        " §8• Bundled resources: items=%d (existing=%d), textures/ns=%d (existing=%d), models/ns=%d (existing=%d)",
                                        probe.bundledItems, probe.existingItems, probe.bundledTextures, probe.existingTextures, probe.bundledNamespaceModels, probe.existingNamespaceModels));
                                sender.sendMessage(" §8• Destinations: ");
                                sender.sendMessage("    §7items \u2192 §f" + probe.destItemsDir);
                                sender.sendMessage("    §7textures(runestonemmo) \u2192 §f" + probe.destTexturesNamespaceDir);
                                sender.sendMessage("    §7models(runestonemmo) \u2192 §f" + probe.destModelsNamespaceDir);
                                sender.sendMessage(" §8• Note: Automatic ore generation is currently §7disabled§8 in RunestoneSkills pending a future reimplementation.");
                            });
                        });
                        return true;
                    }
                    // Accepts any number of extra arguments, including reset, and always prints
                    // the same fixed notice without reading or changing any state.
                    if (args.length >= 1 && args[0].equalsIgnoreCase("orestats")) {
                        if (!sender.hasPermission("runestone.skills.admin")) {
                            sender.sendMessage("§cYou do not have permission to use this command.");
                            return true;
                        }
                        sender.sendMessage("§7[§bRunestoneSkills§7] §fAutomatic ore generation has been removed. No runtime ore stats are available.");
                        sender.sendMessage(" §8• Note: Mining and Oraxen systems remain active. A new generation system may be added in a future update.");
                        return true;
                    }
                    // Reached for no arguments, for unknown subcommands, and for reload,
                    // installoraxenassets or diag given with extra arguments.
                    sender.sendMessage("§eUsage: /" + label + " reload §7| §e" + label + " installoraxenassets §7| §e" + label + " diag §7| §e" + label + " orestats [reset]");
                    return true;
                }
            });
            cmd.setTabCompleter(new TabCompleter() {
                @Override
                public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
                    if (args.length == 1) {
                        // Prefix filter on the lowercased first argument. For example, typing "RE"
                        // yields [reload] and an empty argument yields all four subcommands.
                        String p = args[0].toLowerCase();
                        return Arrays.asList("reload", "installoraxenassets", "diag", "orestats").stream()
                                .filter(s -> s.startsWith(p)).collect(Collectors.toList());
                    }
                    // The second argument after orestats always offers reset, whatever has been
                    // typed so far.
                    if (args.length == 2 && args[0].equalsIgnoreCase("orestats")) {
                        return Arrays.asList("reset");
                    }
                    return Collections.emptyList();
                }
            });
        }

        // Alias: /rsr -> same as /runestoneskills reload
        try {
            // The whole alias setup sits in a try that swallows any Throwable, so a failure here
            // never stops onEnable from reaching bootAll.
            PluginCommand rsr = getCommand("rsr");
            if (rsr != null) {
                rsr.setExecutor(new CommandExecutor() {
                    @Override
                    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                        // Arguments are ignored, so /rsr followed by anything still reloads once
                        // the permission check passes.
                        if (!sender.hasPermission("runestone.skills.admin")) {
                            sender.sendMessage("§cYou do not have permission to use this command.");
                            return true;
                        }
                        if (!org.bukkit.Bukkit.isPrimaryThread()) {
                            org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () -> tryReload(sender));
                            return true;
                        }
                        tryReload(sender);
                        return true;
                    }
                });
                // Always returns an empty completion list, because the alias takes no arguments.
                rsr.setTabCompleter((sender, command, alias, arguments) -> Collections.emptyList());
            }
        } catch (Throwable ignored) {}

        // Alias: /rso -> same as /runestoneskills installoraxenassets
        try {
            // Same flow as the installoraxenassets branch of the main command: the install runs
            // async and the results go back to the sender on the main thread.
            PluginCommand rso = getCommand("rso");
            if (rso != null) {
                rso.setExecutor(new CommandExecutor() {
                    @Override
                    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                        if (!sender.hasPermission("runestone.skills.admin")) {
                            sender.sendMessage("§cYou do not have permission to use this command.");
                            return true;
                        }
                        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(RunestoneSkills.this, () -> {
                            com.cyvivik.skills.oraxen.OraxenAssetInstaller installer = new com.cyvivik.skills.oraxen.OraxenAssetInstaller(RunestoneSkills.this);
                            // Same rule as the main command: only overwrite_all, in any case,
                            // turns on overwriting.
                            boolean overwriteAll = getConfig().getString("oraxen_installer.update_mode", "missing_only").equalsIgnoreCase("overwrite_all");
                            boolean logActions = getConfig().getBoolean("oraxen_installer.log_actions", true);
                            if (!installer.isOraxenPresent()) {
                                org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () -> sender.sendMessage("§e[RunestoneSkills] Oraxen is not installed. Nothing to do."));
                                return;
                            }
                            com.cyvivik.skills.oraxen.OraxenAssetInstaller.Result res = installer.install(overwriteAll, logActions);
                            org.bukkit.Bukkit.getScheduler().runTask(RunestoneSkills.this, () -> {
                                sender.sendMessage("§a[RunestoneSkills] Oraxen assets install complete. Copied=" + res.copied + ", Skipped=" + res.skipped + ", Removed=" + res.removed + ", Failed=" + res.failed + ".");
                                if (logActions && res.messages != null && !res.messages.isEmpty()) {
                                    sender.sendMessage("§7[Details] ----");
                                    for (String m : res.messages) sender.sendMessage("§7" + m);
                                }
                                sender.sendMessage("§7You may need to run §f/o reload all §7or restart to apply resource pack changes.");
                            });
                        });
                        return true;
                    }
                });
                rso.setTabCompleter((sender, command, alias, arguments) -> Collections.emptyList());
            }
        } catch (Throwable ignored) {}

        // The skill subsystems start only after the updater and commands are in place; tryReload
        // calls the same bootAll again later.
        bootAll();
    }

    /**
     * Must run on the main thread, which both callers ensure. Any Throwable from teardown or boot
     * is caught and reported to the sender and the console, leaving the plugin in whatever state
     * it had reached at that point.
     */
    private void tryReload(CommandSender sender) {
        try {
            // Teardown has to come first; booting over live listeners and tasks would register
            // every listener a second time.
            shutdownAll();
            bootAll();
            // shutdownAll cancelled the updater's timer and unregistered its join listener: set them up again
            if (updaterJoinListener != null) org.bukkit.Bukkit.getPluginManager().registerEvents(updaterJoinListener, this);
            // The stored id only signals that a timer was running before; the old task is already
            // dead from cancelTasks, and a new id replaces it.
            if (updaterRepeatingTaskId != -1) {
                // Math.max(1, ...) keeps the period at no less than one minute, which is 1200
                // ticks, even if the config now holds zero or less.
                long period = Math.max(1, getConfig().getLong("updater.check_interval_minutes", 360L)) * 60L * 20L;
                this.updaterRepeatingTaskId = org.bukkit.Bukkit.getScheduler()
                        .runTaskTimerAsynchronously(this, this::safeUpdaterCheckAndHandle, period, period)
                        .getTaskId();
            }
            sender.sendMessage("§aRunestoneSkills reloaded.");
            getLogger().info("RunestoneSkills reloaded successfully.");
        } catch (Throwable t) {
            sender.sendMessage("§cReload failed. See console for details.");
            getLogger().log(java.util.logging.Level.SEVERE, "Reload failed", t);
        }
    }

    /**
     * Order matters. Files are copied and merged before any load, and dataManager is loaded before
     * the XP managers that take it. The placed tracker exists before the listeners that receive
     * it. Core and service registration come last, after every config field is set.
     */
    private void bootAll() {
        // Save default configs if absent
        saveResourceIfAbsent("mining.yml");
        saveResourceIfAbsent("forestry.yml");
        saveResourceIfAbsent("fishing.yml");
        saveResourceIfAbsent("hunting.yml");
        saveResourceIfAbsent("farming.yml");
        saveResourceIfAbsent("cooking.yml");
        saveResourceIfAbsent("strength.yml");
        saveResourceIfAbsent("defense.yml");
        saveResourceIfAbsent("exploration.yml");
        saveResourceIfAbsent("foraging.yml");
        saveResourceIfAbsent("smithing.yml");
        // The oregen_system.yml resource gets the same copy-if-absent and merge handling as the
        // skill files.
        saveResourceIfAbsent("oregen_system.yml");

        // Ensure newly-added keys are merged into existing player configs without overwriting existing values
        mergeMissingDefaults("mining.yml");
        mergeMissingDefaults("forestry.yml");
        mergeMissingDefaults("fishing.yml");
        mergeMissingDefaults("hunting.yml");
        mergeMissingDefaults("farming.yml");
        mergeMissingDefaults("cooking.yml");
        mergeMissingDefaults("strength.yml");
        mergeMissingDefaults("defense.yml");
        mergeMissingDefaults("exploration.yml");
        mergeMissingDefaults("foraging.yml");
        mergeMissingDefaults("smithing.yml");
        mergeMissingDefaults("oregen_system.yml");

        // Auto-generate override templates for mining block configs
        com.cyvivik.skills.mining.MiningConfig.autoGenerateOverridesIfEnabled(this);

        // Load configs
        miningConfig = MiningConfig.load(this);
        // Data and XP managers
        dataManager = new SkillsDataManager(this);
        // Stored XP is read before any manager, listener or core callback can query it.
        dataManager.load();

        // Each XP manager addresses dataManager by the skill id from its config, so changing an id
        // in YAML points that skill at a different stored XP entry.
        miningXp = new MiningXpManager(dataManager, miningConfig.getSkillId());
        forestryConfig = ForestryConfig.load(this);
        forestryXp = new ForestryXpManager(dataManager, forestryConfig.getSkillId());
        fishingConfig = FishingConfig.load(this);
        fishingXp = new FishingXpManager(dataManager, fishingConfig.getSkillId());
        huntingConfig = HuntingConfig.load(this);
        // Hunting, foraging and smithing managers also receive the configured max level; the other
        // managers here get only the data store and the skill id.
        huntingXp = new HuntingXpManager(dataManager, huntingConfig.getSkillId(), huntingConfig.getMaxLevel());
        farmingConfig = FarmingConfig.load(this);
        farmingXp = new FarmingXpManager(dataManager, farmingConfig.getSkillId());
        cookingConfig = CookingConfig.load(this);
        cookingXp = new CookingXpManager(dataManager, cookingConfig.getSkillId());
        strengthConfig = StrengthConfig.load(this);
        defenseConfig = DefenseConfig.load(this);
        explorationConfig = ExplorationConfig.load(this);
        // The exploration state store is loaded unconditionally, before the optional
        // ExplorationService that consumes it.
        explorationState = new ExplorationStateStore(this);
        explorationState.load();
        explorationXp = new ExplorationXpManager(dataManager, explorationConfig.getSkillId());
        foragingConfig = ForagingConfig.load(this);
        foragingXp = new ForagingXpManager(dataManager, foragingConfig.getSkillId(), foragingConfig.getMaxLevel());
        smithingConfig = SmithingConfig.load(this);
        smithingXp = new SmithingXpManager(dataManager, smithingConfig.getSkillId(), smithingConfig.getMaxLevel());

        // The version string from plugin metadata is also the current version the updater compares
        // against.
        String ver = this.getPluginMeta().getVersion();
        getLogger().info("Enabled v" + ver + " (mining=" + miningConfig.isEnabled()
                + ", forestry=" + forestryConfig.isEnabled()
                + ", fishing=" + fishingConfig.isEnabled()
                + ", hunting=" + huntingConfig.isEnabled()
                + ", farming=" + farmingConfig.isEnabled()
                + ", cooking=" + cookingConfig.isEnabled()
                + ", strength=" + strengthConfig.isEnabled()
                + ", defense=" + defenseConfig.isEnabled()
                + ", exploration=" + explorationConfig.isEnabled()
                + ", foraging=" + foragingConfig.isEnabled()
                + ", smithing=" + smithingConfig.isEnabled() + ")");

        // The fishing entry always prints reqTool=true instead of reading a config value.
        getLogger().info("cfg: mining[id=" + miningConfig.getSkillId() + ",max=" + miningConfig.getMaxLevel() + ",reqTool=" + miningConfig.isRequireCorrectTool() + "]"
                + " forestry[id=" + forestryConfig.getSkillId() + ",max=" + forestryConfig.getMaxLevel() + ",reqTool=" + forestryConfig.isRequireCorrectTool() + "]"
                + " fishing[id=" + fishingConfig.getSkillId() + ",max=" + fishingConfig.getMaxLevel() + ",reqTool=true]"
                + " hunting[id=" + huntingConfig.getSkillId() + ",max=" + huntingConfig.getMaxLevel() + "]"
                + " farming[id=" + farmingConfig.getSkillId() + ",max=" + farmingConfig.getMaxLevel() + "]"
                + " cooking[id=" + cookingConfig.getSkillId() + ",max=" + cookingConfig.getMaxLevel() + "]"
                + " strength[id=" + strengthConfig.getSkillId() + ",max=" + strengthConfig.getMaxLevel() + "]"
                + " defense[id=" + defenseConfig.getSkillId() + ",max=" + defenseConfig.getMaxLevel() + "]"
                + " exploration[id=" + explorationConfig.getSkillId() + ",max=" + explorationConfig.getMaxLevel() + "]"
                + " foraging[id=" + foragingConfig.getSkillId() + ",max=" + foragingConfig.getMaxLevel() + "]"
                + " smithing[id=" + smithingConfig.getSkillId() + ",max=" + smithingConfig.getMaxLevel() + "]");

        // Initialize placed/respawn tracker if any skill needs it
        boolean mineTrack = miningConfig.isEnabled() && miningConfig.isAeIgnorePlayerPlaced();
        boolean foreTrack = forestryConfig.isEnabled() && forestryConfig.isAeIgnorePlayerPlaced();
        // Foraging needs the tracker whenever it is enabled, with no ignore-player-placed flag
        // involved, unlike mining and forestry.
        boolean foraTrack = foragingConfig.isEnabled();
        if (mineTrack || foreTrack || foraTrack) {
            // When only foraging triggers tracking, null is passed as the file name. For example,
            // with mining tracking off and forestry tracking on, forestry's file name is used.
            String fileName = mineTrack ? miningConfig.getAePlacedFile() : (foreTrack ? forestryConfig.getAePlacedFile() : null);
            // prefer mining's filename if both enabled and different; tracker shared regardless
            placedTracker = new com.cyvivik.skills.antiabuse.PlacedBlockTracker(this, fileName);
            // The ledger is loaded before the listeners below start querying it.
            placedTracker.load();
        }

        // Register listeners
        if (miningConfig.isEnabled()) {
            // placedTracker can still be null here, when mining runs without its ignore flag and
            // neither forestry nor foraging enabled tracking.
            Bukkit.getPluginManager().registerEvents(new MiningListener(this, miningConfig, miningXp, placedTracker), this);
        }
        if (forestryConfig.isEnabled()) {
            // Forestry also receives the exploration and foraging configs and XP managers. All of
            // these were built above regardless of their enabled flags, so they are never null at
            // this point.
            Bukkit.getPluginManager().registerEvents(new ForestryListener(this, forestryConfig, forestryXp, placedTracker, explorationConfig, explorationXp, foragingConfig, foragingXp), this);
        }
        if (fishingConfig.isEnabled()) {
            Bukkit.getPluginManager().registerEvents(new FishingListener(this, fishingConfig, fishingXp), this);
        }
        if (huntingConfig.isEnabled()) {
            Bukkit.getPluginManager().registerEvents(new HuntingListener(this, huntingConfig, huntingXp), this);
        }
        if (farmingConfig.isEnabled()) {
            Bukkit.getPluginManager().registerEvents(new FarmingListener(this, farmingConfig, farmingXp), this);
            // The trample listener is tied to the farming toggle and receives only the farming
            // config.
            Bukkit.getPluginManager().registerEvents(new FarmlandTrampleListener(this, farmingConfig), this);
        }
        if (cookingConfig.isEnabled()) {
            Bukkit.getPluginManager().registerEvents(new CookingCraftListener(this, cookingConfig, cookingXp), this);
            Bukkit.getPluginManager().registerEvents(new CookingCookListener(this, cookingConfig, cookingXp), this);
            Bukkit.getPluginManager().registerEvents(new CookingCampfireListener(this, cookingConfig, cookingXp), this);
        }
        if (explorationConfig.isEnabled()) {
            // The service is constructed and started before its listener is registered, so the
            // listener never sees an unstarted service.
            explorationService = new ExplorationService(this, explorationConfig, explorationXp, explorationState);
            explorationService.start();
            Bukkit.getPluginManager().registerEvents(new ExplorationListener(explorationService), this);
        }
        if (foragingConfig.isEnabled()) {
            Bukkit.getPluginManager().registerEvents(new ForagingListener(this, foragingConfig, foragingXp, placedTracker), this);
        }
        if (smithingConfig.isEnabled()) {
            Bukkit.getPluginManager().registerEvents(new SmithingListener(this, smithingConfig, smithingXp), this);
        }

        // Oraxen installer: bundle-and-install logic runs in installoraxenassets; startup hook below if enabled in config
        try {
            // Both flags default to true, so a config missing these keys installs on every boot.
            if (getConfig().getBoolean("oraxen_installer.enabled", true) && getConfig().getBoolean("oraxen_installer.install_on_startup", true)) {
                String modeStr = getConfig().getString("oraxen_installer.update_mode", "missing_only");
                boolean overwriteAll = modeStr.equalsIgnoreCase("overwrite_all");
                boolean logActions = getConfig().getBoolean("oraxen_installer.log_actions", true);
                // Unlike the command paths, this startup install runs synchronously on the main
                // thread during boot.
                com.cyvivik.skills.oraxen.OraxenAssetInstaller installer = new com.cyvivik.skills.oraxen.OraxenAssetInstaller(RunestoneSkills.this);
                if (!installer.isOraxenPresent()) {
                    getLogger().info("[OraxenInstaller] Oraxen not detected; skipping bundled content install.");
                } else {
                    com.cyvivik.skills.oraxen.OraxenAssetInstaller.Result res = installer.install(overwriteAll, logActions);
                    getLogger().info("[OraxenInstaller] Startup install complete: copied=" + res.copied + ", skipped=" + res.skipped + ", removed=" + res.removed + ", failed=" + res.failed);
                }
            }
        } catch (Throwable t) {
            // Installer failures are only logged, and the rest of bootAll continues.
            getLogger().warning("[OraxenInstaller] Failed to run installer: " + t.getMessage());
        }

        // Initialize Oraxen ore generation if enabled in config
        try {
            // Ore generation is considered only when mining is enabled. loadFromResource may
            // return null, which leaves both ore-gen fields unset.
            if (miningConfig.isEnabled()) {
                com.cyvivik.skills.mining.worldgen.OreGenManager tmp = com.cyvivik.skills.mining.worldgen.OreGenManager.loadFromResource(this);
                if (tmp != null && tmp.isEnabled()) {
                    this.oreGenManager = tmp;
                    this.oreGenRegistrar = new com.cyvivik.skills.mining.worldgen.MiningWorldgenRegistrar(oreGenManager);
                    oreGenRegistrar.register(this);
                }
            }
        } catch (Throwable t) {
            // Only the message of the Throwable is logged, not its stack trace, and boot
            // continues.
            getLogger().warning("[Oregen] Failed to initialize: " + t.getMessage());
        }

        // Register placed/respawn tracker listener if initialized
        if (placedTracker != null) {
            // A single listener serves all three tracking skills and receives every config plus
            // the shared tracker.
            Bukkit.getPluginManager().registerEvents(
                    new com.cyvivik.skills.antiabuse.PlacedBlockListener(miningConfig, forestryConfig, foragingConfig, placedTracker),
                    this);
            // Schedule autosave using the longest configured interval of the tracking skills
            int period = 0;
            // The period is the largest autosave interval in seconds among the tracking skills,
            // each floored at 1. For example, mining at 30 and forestry at 120 give 120 s, which
            // is 2400 ticks. Foraging alone leaves it at 0, so no timer runs and only
            // shutdownAll's final save writes the ledger.
            if (mineTrack) period = Math.max(period, Math.max(1, miningConfig.getAeAutosaveSeconds()));
            if (foreTrack) period = Math.max(period, Math.max(1, forestryConfig.getAeAutosaveSeconds()));
            if (period > 0) {
                // runTaskTimer is synchronous, so each autosave runs on the main thread alongside
                // the listeners that mark blocks.
                placedAutosaveTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> {
                    placedTracker.saveIfDirty();
                    // The fine-level line appears only when a skill that actually tracks has its
                    // log-saves flag on.
                    if ((foreTrack && forestryConfig.isAeLogSaves()) || (mineTrack && miningConfig.isAeLogSaves())) {
                        getLogger().fine("PlacedBlockTracker autosave invoked");
                    }
                }, period * 20L, period * 20L).getTaskId();
            }
        }

        // Register with core if available
        if (RunestoneCoreAPI.isAvailable()) {
            // These inline callbacks read the config and dataManager fields at call time instead
            // of copying them. The add callback reports success only for positive amounts where
            // addXp returns a value of at least 0; zero and negative amounts are rejected without
            // touching data. The set callback always reports true.
            if (miningConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        miningConfig.getSkillId(), miningConfig.getDisplayName(), miningConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, miningConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, miningConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, miningConfig.getSkillId(), total); return true; }
                ));
                // Recorded so that shutdownAll unregisters exactly the ids registered in this
                // boot.
                lastRegisteredSkillIds.add(miningConfig.getSkillId());
            }
            if (forestryConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        forestryConfig.getSkillId(), forestryConfig.getDisplayName(), forestryConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, forestryConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, forestryConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, forestryConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(forestryConfig.getSkillId());
            }
            if (fishingConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        fishingConfig.getSkillId(), fishingConfig.getDisplayName(), fishingConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, fishingConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, fishingConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, fishingConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(fishingConfig.getSkillId());
            }
            if (huntingConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        huntingConfig.getSkillId(), huntingConfig.getDisplayName(), huntingConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, huntingConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, huntingConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, huntingConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(huntingConfig.getSkillId());
            }
            if (farmingConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        farmingConfig.getSkillId(), farmingConfig.getDisplayName(), farmingConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, farmingConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, farmingConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, farmingConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(farmingConfig.getSkillId());
            }
            if (cookingConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        cookingConfig.getSkillId(), cookingConfig.getDisplayName(), cookingConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, cookingConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, cookingConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, cookingConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(cookingConfig.getSkillId());
            }
            // Strength, Defense
            registerDataBackedSkill(RunestoneCoreAPI.get().getSkillsRegistry(), dataManager, lastRegisteredSkillIds,
                    strengthConfig.isEnabled(), strengthConfig.getSkillId(), strengthConfig.getDisplayName(), strengthConfig.getMaxLevel());
            // Strength and defense go through registerDataBackedSkill. Its callbacks capture the
            // skill id string and the data manager as they are at this moment, rather than
            // rereading the fields like the inline registrations above.
            registerDataBackedSkill(RunestoneCoreAPI.get().getSkillsRegistry(), dataManager, lastRegisteredSkillIds,
                    defenseConfig.isEnabled(), defenseConfig.getSkillId(), defenseConfig.getDisplayName(), defenseConfig.getMaxLevel());
            if (explorationConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        explorationConfig.getSkillId(), explorationConfig.getDisplayName(), explorationConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, explorationConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, explorationConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, explorationConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(explorationConfig.getSkillId());
            }
            if (foragingConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        foragingConfig.getSkillId(), foragingConfig.getDisplayName(), foragingConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, foragingConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, foragingConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, foragingConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(foragingConfig.getSkillId());
            }
            if (smithingConfig.isEnabled()) {
                RunestoneCoreAPI.get().getSkillsRegistry().register(new SkillDef(
                        smithingConfig.getSkillId(), smithingConfig.getDisplayName(), smithingConfig.getMaxLevel(),
                        uuid -> dataManager.getTotalXp(uuid, smithingConfig.getSkillId()),
                        (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, smithingConfig.getSkillId(), amount) >= 0,
                        (uuid, total, reason) -> { dataManager.setTotalXp(uuid, smithingConfig.getSkillId(), total); return true; }
                ));
                lastRegisteredSkillIds.add(smithingConfig.getSkillId());
            }
            // Logged whenever the core is available, even if no skill was enabled and nothing was
            // registered.
            getLogger().info("Registered skills with RunestoneCore.");
        } else {
            // Within this class, the only later registration attempt is the next bootAll, run by a
            // reload.
            getLogger().warning("RunestoneCore API is not available yet. Skills will register when core is loaded.");
        }

        // Register RunestoneSkillRegistry service for other plugins
        Bukkit.getServicesManager().register(
                com.cyvivik.core.api.RunestoneSkillRegistry.class,
                () -> {
                    // Rebuilt on every call of the service, so it reflects the config fields
                    // current at that moment. Combat is always listed first with a fixed max level
                    // of 99 and no config behind it.
                    java.util.ArrayList<RunestoneSkillRegistry.SkillInfo> list = new java.util.ArrayList<>();
                    list.add(new RunestoneSkillRegistry.SkillInfo("combat", "Combat", 99));
                    // Disabled skills and skills with a null or blank id are left out by
                    // appendSkillInfoIfEnabled.
                    appendSkillInfoIfEnabled(list, miningConfig.isEnabled(), miningConfig.getSkillId(), miningConfig.getDisplayName(), miningConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, forestryConfig.isEnabled(), forestryConfig.getSkillId(), forestryConfig.getDisplayName(), forestryConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, fishingConfig.isEnabled(), fishingConfig.getSkillId(), fishingConfig.getDisplayName(), fishingConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, huntingConfig.isEnabled(), huntingConfig.getSkillId(), huntingConfig.getDisplayName(), huntingConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, farmingConfig.isEnabled(), farmingConfig.getSkillId(), farmingConfig.getDisplayName(), farmingConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, cookingConfig.isEnabled(), cookingConfig.getSkillId(), cookingConfig.getDisplayName(), cookingConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, strengthConfig.isEnabled(), strengthConfig.getSkillId(), strengthConfig.getDisplayName(), strengthConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, defenseConfig.isEnabled(), defenseConfig.getSkillId(), defenseConfig.getDisplayName(), defenseConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, explorationConfig.isEnabled(), explorationConfig.getSkillId(), explorationConfig.getDisplayName(), explorationConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, foragingConfig.isEnabled(), foragingConfig.getSkillId(), foragingConfig.getDisplayName(), foragingConfig.getMaxLevel());
                    appendSkillInfoIfEnabled(list, smithingConfig.isEnabled(), smithingConfig.getSkillId(), smithingConfig.getDisplayName(), smithingConfig.getMaxLevel());
                    // Wrapped as unmodifiable, so callers cannot change the returned snapshot.
                    return java.util.Collections.unmodifiableList(list);
                },
                this,
                ServicePriority.Highest
        );
        // The first six names are fixed text; only the later skills depend on their enabled flags.
        getLogger().info("Registered skills: combat,mining,forestry,fishing,hunting,farming"
                + (cookingConfig.isEnabled() ? ",cooking" : "")
                + (strengthConfig.isEnabled() ? "," + strengthConfig.getSkillId() : "")
                + (defenseConfig.isEnabled() ? "," + defenseConfig.getSkillId() : "")
                + (explorationConfig.isEnabled() ? ",exploration" : "")
                + (foragingConfig.isEnabled() ? ",foraging" : "")
                + (smithingConfig.isEnabled() ? ",smithing" : ""));
    }

    /**
     * Builds the standard XP callbacks over the given data manager and hands them to the general
     * overload. A null data manager returns false without touching the registry or the id set; the
     * enabled flag and id checks happen in the overload.
     */
    static boolean registerDataBackedSkill(SkillsRegistry registry,
                                           SkillsDataManager dataManager,
                                           java.util.Set<String> registeredIds,
                                           boolean enabled,
                                           String skillId,
                                           String displayName,
                                           int maxLevel) {
        if (dataManager == null) {
            return false;
        }
        return registerDataBackedSkill(
                registry,
                registeredIds,
                enabled,
                skillId,
                displayName,
                maxLevel,
                uuid -> dataManager.getTotalXp(uuid, skillId),
                (uuid, amount, reason) -> amount > 0 && dataManager.addXp(uuid, skillId, amount) >= 0,
                (uuid, total, reason) -> {
                    // The set callback always reports success. Any validation of the total is left
                    // to setTotalXp.
                    dataManager.setTotalXp(uuid, skillId, total);
                    return true;
                }
        );
    }

    /**
     * Registers a SkillDef from caller-supplied callbacks and reports whether it did. The add and
     * set mutators may be null and are passed through unchanged; only the provider is required.
     */
    static boolean registerDataBackedSkill(SkillsRegistry registry,
                                           java.util.Set<String> registeredIds,
                                           boolean enabled,
                                           String skillId,
                                           String displayName,
                                           int maxLevel,
                                           com.cyvivik.core.api.SkillProgressProvider provider,
                                           com.cyvivik.core.api.SkillDef.AddXpMutator addXpMutator,
                                           com.cyvivik.core.api.SkillDef.SetTotalXpMutator setTotalXpMutator) {
        // For example, enabled=true with skillId "  " makes isBlank true, so the method returns
        // false and neither the registry nor the id set is touched.
        if (!enabled || registry == null || skillId == null || skillId.isBlank() || provider == null) {
            return false;
        }
        registry.register(new SkillDef(
                skillId,
                displayName,
                maxLevel,
                provider,
                addXpMutator,
                setTotalXpMutator
        ));
        // The id set is optional; with null, registration still happens but is not recorded for
        // later unregistration.
        if (registeredIds != null) {
            registeredIds.add(skillId);
        }
        return true;
    }

    /**
     * Silently skips a disabled skill, a null list, or a null or blank id. The display name is not
     * checked and may be null.
     */
    static void appendSkillInfoIfEnabled(java.util.List<com.cyvivik.core.api.RunestoneSkillRegistry.SkillInfo> list,
                                         boolean enabled,
                                         String skillId,
                                         String displayName,
                                         int maxLevel) {
        if (!enabled || list == null || skillId == null || skillId.isBlank()) {
            return;
        }
        list.add(new RunestoneSkillRegistry.SkillInfo(skillId, displayName, maxLevel));
    }

    /**
     * Uses the same teardown as a reload, but nothing boots again afterwards.
     */
    @Override
    public void onDisable() {
        shutdownAll();
    }

    /**
     * Creates the data folder first so that saveResource has somewhere to write. A resource
     * missing from the jar is skipped without error, and an existing file is never overwritten.
     */
    private void saveResourceIfAbsent(String path) {
        if (getDataFolder() != null && !getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
        }
        if (getResource(path) == null) return;
        File out = new File(getDataFolder(), path);
        if (!out.exists()) {
            saveResource(path, false);
        }
    }

    // Merge any missing top-level and nested keys from the bundled defaults into an existing player config.
    private void mergeMissingDefaults(String resourceName) {
        // Runs after saveResourceIfAbsent, so a file that was just copied already matches the
        // defaults and nothing gets added.
        File live = new File(getDataFolder(), resourceName);
        if (!live.exists()) return; // nothing to merge into
        // try-with-resources closes the jar stream on every path, including the early return when
        // the resource is absent.
        try (InputStream in = getResource(resourceName)) {
            if (in == null) return;
            org.bukkit.configuration.file.FileConfiguration liveCfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(live);
            org.bukkit.configuration.file.YamlConfiguration defCfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)
            );
            int added = 0;
            // Deep keys list parents before children, so a wholly missing section is copied as one
            // key and its children then count as present. Existing values are never replaced, and
            // keys present only in the live file are kept.
            for (String key : defCfg.getKeys(true)) {
                if (!liveCfg.contains(key)) {
                    liveCfg.set(key, defCfg.get(key));
                    added++;
                }
            }
            // The file is rewritten only when at least one key was added; otherwise it stays
            // untouched on disk.
            if (added > 0) {
                liveCfg.save(live);
                getLogger().info("Merged missing defaults into " + resourceName + " (added=" + added + ")");
            }
        } catch (Exception e) {
            // On failure the live file is left as it was, and the config loads that follow read it
            // unchanged.
            getLogger().warning("Failed to merge defaults for " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * Each step has its own try, so one failure cannot skip the rest. Saves come before stopping
     * services and cancelling tasks, so pending data is written while its owners still exist.
     * Cancelling every task of the plugin also kills the updater timer, which tryReload re-arms.
     */
    private void shutdownAll() {
        // Data save first to persist any pending XP
        try { if (dataManager != null) dataManager.save(); } catch (Exception ignored) {}
        // Final save of placed/respawn ledger
        try { if (placedTracker != null) placedTracker.saveIfDirty(); } catch (Exception ignored) {}
        // Exploration state is saved even when exploration was disabled, matching its
        // unconditional load in bootAll.
        try { if (explorationState != null) explorationState.save(); } catch (Exception ignored) {}
        // Unregister world-generation hooks and stop managers
        try { if (oreGenRegistrar != null) oreGenRegistrar.unregister(this); } catch (Exception ignored) {}
        // The registrar is unregistered before the manager stops, the reverse of their setup
        // order.
        try { if (oreGenManager != null) oreGenManager.stop(this); } catch (Exception ignored) {}
        try { if (explorationService != null) explorationService.stop(); } catch (Exception ignored) {}
        // Cancel our tasks
        try { org.bukkit.Bukkit.getScheduler().cancelTasks(this); } catch (Exception ignored) {}
        // Unregister listeners
        try { org.bukkit.event.HandlerList.unregisterAll(this); } catch (Exception ignored) {}
        // Unregister services registered by this plugin
        try { Bukkit.getServicesManager().unregisterAll(this); } catch (Exception ignored) {}

        // Unregister skills from the core for clean reload
        if (RunestoneCoreAPI.isAvailable()) {
            // The finally clears the id set even if the loop throws. Each unregister call also has
            // its own catch, so one bad id does not stop the others.
            try {
                for (String id : lastRegisteredSkillIds) {
                    try { RunestoneCoreAPI.get().getSkillsRegistry().unregister(id); } catch (Throwable ignore) {}
                }
            } finally {
                lastRegisteredSkillIds.clear();
            }
        } else {
            // Clear local set anyway for next boot cycle
            lastRegisteredSkillIds.clear();
        }

        // Null references to ensure a clean slate on next boot
        miningConfig = null;
        forestryConfig = null;
        fishingConfig = null;
        huntingConfig = null;
        farmingConfig = null;
        cookingConfig = null;
        strengthConfig = null;
        defenseConfig = null;
        explorationConfig = null;
        foragingConfig = null;
        smithingConfig = null;

        // dataManager is not nulled here; the next bootAll replaces it with a freshly loaded
        // instance.
        miningXp = null;
        forestryXp = null;
        fishingXp = null;
        huntingXp = null;
        farmingXp = null;
        cookingXp = null;
        explorationXp = null;
        foragingXp = null;
        smithingXp = null;

        explorationService = null;
        explorationState = null;
        placedTracker = null;
        // Only the stored id is reset; the timer itself was already cancelled by cancelTasks
        // above.
        placedAutosaveTaskId = -1;

        oreGenRegistrar = null;
        oreGenManager = null;
    }

    // ===== Updater =====
    private void ensureUpdaterDefaults() {
        // Adds only the missing updater keys and saves config.yml only when something was added.
        // For example, a file holding just updater.enabled: false gains the five other keys, and
        // enabled stays false.
        org.bukkit.configuration.file.FileConfiguration cfg = getConfig();
        boolean changed = false;
        if (!cfg.contains("updater.enabled")) { cfg.set("updater.enabled", true); changed = true; }
        if (!cfg.contains("updater.auto_download")) { cfg.set("updater.auto_download", false); changed = true; }
        if (!cfg.contains("updater.check_on_startup")) { cfg.set("updater.check_on_startup", true); changed = true; }
        if (!cfg.contains("updater.check_interval_minutes")) { cfg.set("updater.check_interval_minutes", 360); changed = true; }
        if (!cfg.contains("updater.notify_ops")) { cfg.set("updater.notify_ops", true); changed = true; }
        if (!cfg.contains("updater.api_url")) { cfg.set("updater.api_url", DEFAULT_UPDATER_API); changed = true; }
        if (changed) {
            // Creates the data folder when needed so that saveConfig has a directory to write
            // config.yml into.
            if (getDataFolder() != null && !getDataFolder().exists()) getDataFolder().mkdirs();
            saveConfig();
        }
    }

    private void ensureOraxenInstallerDefaults() {
        // Same missing-key pattern for the installer section. It must run before onEnable or
        // bootAll read these keys, so the defaults land on disk on first start.
        org.bukkit.configuration.file.FileConfiguration cfg = getConfig();
        boolean changed = false;
        if (!cfg.contains("oraxen_installer.enabled")) { cfg.set("oraxen_installer.enabled", true); changed = true; }
        if (!cfg.contains("oraxen_installer.install_on_startup")) { cfg.set("oraxen_installer.install_on_startup", true); changed = true; }
        // missing_only is the default; only overwrite_all is treated differently anywhere in this
        // class.
        if (!cfg.contains("oraxen_installer.update_mode")) { cfg.set("oraxen_installer.update_mode", "missing_only"); changed = true; }
        if (!cfg.contains("oraxen_installer.log_actions")) { cfg.set("oraxen_installer.log_actions", true); changed = true; }
        if (changed) {
            if (getDataFolder() != null && !getDataFolder().exists()) getDataFolder().mkdirs();
            saveConfig();
        }
    }

    /**
     * A one-shot check on an async worker; the repeating timer calls the same wrapper.
     */
    private void runUpdaterAsyncCheck() {
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(this, this::safeUpdaterCheckAndHandle);
    }

    /**
     * Catches any Throwable so a failing check only logs a warning instead of propagating out of
     * the scheduled task.
     */
    private void safeUpdaterCheckAndHandle() {
        try {
            updaterCheckAndHandle();
        } catch (Throwable t) {
            getLogger().warning("[Updater] Check failed: " + t.getMessage());
        }
    }

    /**
     * Fetches the latest version, compares it with the running one, then records the result,
     * notifies admins and optionally downloads. It runs on an async worker thread.
     */
    private void updaterCheckAndHandle() {
        final String slug = "RunestoneSkills";
        String latest = fetchLatestVersion(slug);
        // A null or blank result means every endpoint failed or had nothing parseable, and the
        // check ends silently.
        if (latest == null || latest.isBlank()) return;
        String current = getPluginMeta().getVersion();
        // Acts only when the fetched version is strictly newer; equal or older versions change
        // nothing. Once set, the flags are never cleared by a later check.
        if (compareVersions(latest, current) > 0) {
            updaterUpdateAvailable = true;
            updaterLatestVersion = latest;
            getLogger().info("[Updater] Update available for " + slug + ": current=" + current + ", latest=" + latest);
            // Broadcasts to every online op or admin in one pass, then sets the flag, so the join
            // listener stops announcing.
            if (getConfig().getBoolean("updater.notify_ops", true) && !updaterNotifiedThisBoot) {
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    try {
                        if (p.isOp() || p.hasPermission("runestone.skills.admin")) {
                            p.sendMessage("§7[§bRunestoneSkills§7] §eUpdate available: §f" + current + " §7→ §a" + latest + "§7. Restart to apply.");
                            updaterNotifiedThisBoot = true;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // Off by default; when enabled, the download runs on the same async worker right after
            // detection.
            if (getConfig().getBoolean("updater.auto_download", false)) {
                boolean ok = downloadToUpdateFolder(slug, latest);
                if (ok) getLogger().info("[Updater] Downloaded " + slug + " " + latest + " to update folder. Restart required to apply.");
            }
        }
    }

    /**
     * Tries the two endpoints in order and returns the first non-blank parsed version. A non-200
     * status or any exception moves on to the next URL. The connect timeout is 5 s, each request 7
     * s, and null comes back when both fail.
     */
    private String fetchLatestVersion(String slug) {
        String api = getConfig().getString("updater.api_url", DEFAULT_UPDATER_API);
        String[] urls = new String[] {
                api + "/projects/" + slug + "/versions/latest?channel=Release&platform=paper",
                api + "/projects/" + slug + "/versions?limit=1"
        };
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(5))
                .build();
        for (String u : urls) {
            try {
                java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(u))
                        .GET().timeout(java.time.Duration.ofSeconds(7)).build();
                java.net.http.HttpResponse<String> resp = client.send(req, java.net.http.HttpResponse.BodyHandlers.ofString(java.nio.charset.StandardCharsets.UTF_8));
                // A non-200 response is skipped without reading its body for a version.
                if (resp.statusCode() != 200) continue;
                String v = parseVersionFromHangarJson(resp.body());
                if (v != null && !v.isBlank()) return v;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Takes the first "name" value anywhere in the body, falling back to "version". This is string
     * search, not JSON parsing, so the first occurrence wins even when it is nested.
     */
    private String parseVersionFromHangarJson(String json) {
        if (json == null) return null;
        String v = extractJsonValue(json, "\"name\"");
        if (v == null) v = extractJsonValue(json, "\"version\"");
        return v != null ? sanitizeVersion(v) : null;
    }

    /**
     * Returns the text between the first two double quotes after the first colon that follows the
     * key. For example, {"name": "v2.0.1-beta"} with key "name" gives v2.0.1-beta; if any step
     * finds nothing, it returns null.
     */
    private String extractJsonValue(String json, String key) {
        int idx = json.indexOf(key);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx);
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2);
    }

    /**
     * Trims the string, drops a single leading v or V, and cuts at the first dash unless the dash
     * is at index 0. For example, " v2.0.1-beta " becomes 2.0.1.
     */
    private String sanitizeVersion(String v) {
        if (v == null) return null;
        v = v.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int dash = v.indexOf('-');
        if (dash > 0) v = v.substring(0, dash);
        return v;
    }

    /**
     * Compares dot-separated numeric segments left to right and treats missing segments as 0. So
     * 1.2 equals 1.2.0, and 1.10 is greater than 1.9 because 10 > 9. The result follows
     * Integer.compare signs.
     */
    private int compareVersions(String a, String b) {
        a = sanitizeVersion(a); b = sanitizeVersion(b);
        // Null sorts below any version, and two nulls are equal.
        if (a == null && b == null) return 0; if (a == null) return -1; if (b == null) return 1;
        String[] as = a.split("\\."); String[] bs = b.split("\\.");
        int len = Math.max(as.length, bs.length);
        for (int i = 0; i < len; i++) {
            int ai = i < as.length ? parseIntSafe(as[i]) : 0;
            int bi = i < bs.length ? parseIntSafe(bs[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    /**
     * Reads only the leading digits and stops at the first non-digit. For example, 3rc1 gives 3,
     * while an empty string or x gives 0.
     */
    private int parseIntSafe(String s) {
        if (s == null) return 0;
        int n = 0; int i = 0; int len = s.length();
        while (i < len && Character.isDigit(s.charAt(i))) { n = n * 10 + (s.charAt(i) - '0'); i++; }
        return n;
    }

    /**
     * Streams the release jar into a .part file in the server's update folder and then moves it
     * over the final name. Bukkit applies update-folder jars on the next start. It returns false
     * on a non-200 status, a null update folder, an empty body or any exception.
     */
    private boolean downloadToUpdateFolder(String slug, String version) {
        String url = getConfig().getString("updater.api_url", DEFAULT_UPDATER_API) + "/projects/" + slug + "/versions/" + version + "/download?platform=paper";
        try {
            java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                    .connectTimeout(java.time.Duration.ofSeconds(7))
                    .build();
            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .GET().timeout(java.time.Duration.ofSeconds(20)).build();
            java.net.http.HttpResponse<java.io.InputStream> resp = client.send(req, java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            int code = resp.statusCode();
            if (code != 200) {
                getLogger().warning("[Updater] Download HTTP " + code + " for " + url);
                // The unread body stream is closed before returning so the connection is released.
                resp.body().close();
                return false;
            }
            java.io.File updateDir = org.bukkit.Bukkit.getUpdateFolderFile();
            if (updateDir == null) { getLogger().warning("[Updater] Update folder is null; aborting"); return false; }
            if (!updateDir.exists()) updateDir.mkdirs();
            // Names the file after the running jar so the update folder entry matches it, and
            // falls back to the plugin name plus .jar when the lookup fails or the name does not
            // end in .jar.
            String targetName = getCurrentJarFileName();
            if (targetName == null || !targetName.toLowerCase(java.util.Locale.ROOT).endsWith(".jar")) targetName = getName() + ".jar";
            java.io.File dest = new java.io.File(updateDir, targetName);
            java.io.File tmp = new java.io.File(updateDir, targetName + ".part");
            // Removes any leftover .part file from an earlier failed attempt before writing anew.
            try { java.nio.file.Files.deleteIfExists(tmp.toPath()); } catch (Exception ignored) {}
            long total = 0L;
            try (java.io.InputStream in = resp.body(); java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[8192]; int read;
                while ((read = in.read(buf)) != -1) { out.write(buf, 0, read); total += read; }
                out.flush();
            }
            // An empty body is treated as a failure; the .part file is deleted, so nothing partial
            // stays behind.
            if (total <= 0) { getLogger().warning("[Updater] Download produced 0 bytes; aborting"); try { java.nio.file.Files.deleteIfExists(tmp.toPath()); } catch (Exception ignored) {} return false; }
            // Tries an atomic replace first and falls back to a plain replace when the file system
            // rejects ATOMIC_MOVE.
            try { java.nio.file.Files.move(tmp.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception ex) { java.nio.file.Files.move(tmp.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
            return true;
        } catch (Exception e) {
            getLogger().warning("[Updater] Download failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the jar this class was loaded from through its code source location and returns its
     * file name, or null on any exception.
     */
    private String getCurrentJarFileName() {
        try {
            java.net.URI uri = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            java.io.File f = new java.io.File(uri);
            return f.getName();
        } catch (Exception e) { return null; }
    }
}
