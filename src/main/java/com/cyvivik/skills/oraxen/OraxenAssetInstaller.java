/*
 * Copies bundled Oraxen item definitions, textures and models out of the plugin's resources into
 * the Oraxen plugin folder on the server, and deletes a fixed set of legacy files and folders left
 * by earlier layouts. Both copying and counting find every bundled file under a resource prefix by
 * opening the plugin jar as a zip file system, or by walking a plain directory when resources are
 * loose on disk. Each file's resource path is then turned into a disk location by one mapping
 * method. A mutable result object is passed through every step and collects counters and messages;
 * a separate probe reports bundled versus already-present counts without writing anything.
 */
package com.cyvivik.skills.oraxen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds only the owning plugin and its logger, so each call rebuilds its target folders from the
 * server and keeps no state between calls.
 */
public final class OraxenAssetInstaller {
    public enum UpdateMode { MISSING_ONLY, OVERWRITE_ALL }

    /**
     * Counters and messages gathered during one install call; its fields are plain and non-final
     * so lambdas inside the directory walks can increment them through an effectively final
     * reference.
     */
    public static final class Result {
        public int copied;
        public int skipped;
        public int failed;
        public int removed;
        /**
         * Failure lines are always added here, while skip, install and removal lines are added
         * only when logging is requested; nothing in this list is written to the logger by this
         * class.
         */
        public List<String> messages = new ArrayList<>();
    }

    private final JavaPlugin plugin;
    private final Logger log;

    public OraxenAssetInstaller(JavaPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Any error raised while asking the plugin manager is swallowed and reported as Oraxen being
     * absent.
     */
    public boolean isOraxenPresent() {
        try {
            return Bukkit.getPluginManager().isPluginEnabled("Oraxen");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Without Oraxen enabled it returns a result with one message and zero counts and touches no
     * files. Otherwise it runs the cleanup, the four copy passes and the legacy removal in that
     * order, and logs a one-line summary only when logActions is true.
     */
    public Result install(boolean overwriteAll, boolean logActions) {
        Result r = new Result();
        if (!isOraxenPresent()) {
            r.messages.add("[OraxenInstaller] Oraxen not detected. Skipping.");
            return r;
        }

        // The Oraxen folder is resolved against the server's world container, not against this
        // plugin's data folder.
        File oraxenDir = new File(plugin.getServer().getWorldContainer(), "plugins/Oraxen");
        File itemsDir = new File(oraxenDir, "items");
        File recipesDir = new File(oraxenDir, "recipes");
        File packTexturesDir = new File(oraxenDir, "pack/textures");
        File packModelsDir = new File(oraxenDir, "pack/models");

        // Return values are ignored; if a folder cannot be created, the later per-file
        // createDirectories call fails and the failure is counted there.
        itemsDir.mkdirs();
        recipesDir.mkdirs();
        packTexturesDir.mkdirs();
        packModelsDir.mkdirs();

        // Cleanup: remove previously mistaken nested folder if present
        // Old location (wrong): plugins/Oraxen/pack/textures/runestonemmo/textures
        try {
            // Deletes the whole nested folder with its contents. This removal adds a message when
            // logging is on but does not increase the removed counter.
            File wrongFolder = new File(packTexturesDir, "runestonemmo/textures");
            if (wrongFolder.exists() && wrongFolder.isDirectory()) {
                deleteDirectoryRecursively(wrongFolder.toPath());
                if (logActions) {
                    r.messages.add("[OraxenInstaller] Cleaned old mistaken folder: " + wrongFolder.getAbsolutePath());
                }
            }
        } catch (Exception ignored) {}

        // Cleanup: remove legacy uppercase stray textures
        try {
            // Only these three exact names in the namespaced block folder are deleted; a failed
            // delete is silently skipped and not counted.
            File blockTexturesDir = new File(new File(packTexturesDir, "runestonemmo"), "block");
            String[] staleUppercase = new String[]{
                    "Medieval_stone.png",
                    "Medieval_stone2.png",
                    "Medieval_stone3.png"
            };
            for (String name : staleUppercase) {
                File f = new File(blockTexturesDir, name);
                if (f.exists() && f.isFile()) {
                    if (f.delete()) {
                        r.removed++;
                        if (logActions) {
                            r.messages.add("[OraxenInstaller] Removed legacy texture file: " + f.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 1) Copy item YAMLs
        copyDirectoryResources("oraxen/items/", itemsDir, packTexturesDir, packModelsDir, overwriteAll, logActions, r);
        // 2) Copy textures into pack/runestonemmo
        copyDirectoryResources("oraxen/pack/runestonemmo/textures/", itemsDir, packTexturesDir, packModelsDir, overwriteAll, logActions, r);
        // 3) Copy models into pack/runestonemmo (namespaced)
        copyDirectoryResources("oraxen/pack/runestonemmo/models/", itemsDir, packTexturesDir, packModelsDir, overwriteAll, logActions, r);
        // 4) Copy any global models at pack/models (if bundled)
        copyDirectoryResources("oraxen/pack/models/", itemsDir, packTexturesDir, packModelsDir, overwriteAll, logActions, r);

        // 5) Cleanup: remove legacy duplicate Oraxen recipe files if still present
        try {
            // Base names without extension; each is tried with both .yml and .json at the top of
            // the recipes folder, and the recursive pass below reuses this list.
            String[] badIds = new String[]{
                    "runestone_ingot", "firestone_ingot", "runestoneingotfurnace", "firestoneingotfurnace",
                    "runestoneingot", "firestoneingot",
                    "rawrunestoneore", "rawfirestoneore"
            };
            // Remove recipe files in either .yml or .json
            for (String id : badIds) {
                // Exact-case names at the top level only; nested or differently cased copies are
                // handled by the walk further down.
                File yml = new File(recipesDir, id + ".yml");
                File json = new File(recipesDir, id + ".json");
                if (yml.exists() && yml.isFile()) {
                    if (yml.delete()) {
                        r.removed++;
                        if (logActions) r.messages.add("[OraxenInstaller] Removed legacy recipe file: " + yml.getAbsolutePath());
                    }
                }
                if (json.exists() && json.isFile()) {
                    if (json.delete()) {
                        r.removed++;
                        if (logActions) r.messages.add("[OraxenInstaller] Removed legacy recipe file: " + json.getAbsolutePath());
                    }
                }
            }

            // Also remove legacy item definitions that previously defined duplicate recipes
            String[] badItemFiles = new String[]{
                    "runestone_ingot.yml", "firestone_ingot.yml",
                    "runestoneingot.yml", "firestoneingot.yml",
                    "runestoneingotfurnace.yml", "firestoneingotfurnace.yml"
            };
            // These item files are matched by full file name including the .yml extension.
            for (String name : badItemFiles) {
                File f = new File(itemsDir, name);
                if (f.exists() && f.isFile()) {
                    if (f.delete()) {
                        r.removed++;
                        if (logActions) r.messages.add("[OraxenInstaller] Removed legacy items file with duplicate recipes: " + f.getAbsolutePath());
                    }
                }
            }

            // Broader cleanup: remove any nested items/recipes files named after legacy ids
            deleteLegacyByBaseName(recipesDir, badIds, r, logActions, "recipes");
            // Runs after the top-level deletions, so files already removed above are no longer on
            // disk and are not counted twice.
            deleteLegacyItemsBySimpleName(itemsDir, badItemFiles, r, logActions, "items");
        } catch (Throwable ignored) {}

        // The summary goes to the plugin logger directly, while the per-file messages stay in the
        // returned result for the caller.
        if (logActions) {
            log.info("[OraxenInstaller] Done. copied=" + r.copied + ", skipped=" + r.skipped + ", removed=" + r.removed + ", failed=" + r.failed);
        }
        return r;
    }

    /**
     * Walks the whole tree and deletes any regular file whose lower-cased name equals a base name
     * plus .yml or .json, so "Runestone_Ingot.JSON" in a subfolder matches "runestone_ingot". A
     * missing folder is a no-op.
     */
    private static void deleteLegacyByBaseName(File baseDir, String[] basenamesNoExt, Result r, boolean logActions, String label) {
        if (baseDir == null || !baseDir.exists()) return;
        try {
            // An error during the walk itself ends the whole pass quietly, while a per-file delete
            // error skips only that file.
            java.nio.file.Files.walk(baseDir.toPath()).forEach(p -> {
                try {
                    if (java.nio.file.Files.isDirectory(p)) return;
                    String name = p.getFileName().toString();
                    String lower = name.toLowerCase();
                    for (String base : basenamesNoExt) {
                        String b = base.toLowerCase();
                        if (lower.equals(b + ".yml") || lower.equals(b + ".json")) {
                            // deleteIfExists returns false when the file is already gone, so the
                            // counter and message reflect only real deletions.
                            if (java.nio.file.Files.deleteIfExists(p)) {
                                r.removed++;
                                if (logActions) {
                                    r.messages.add("[OraxenInstaller] Removed legacy " + label + " file: " + p.toFile().getAbsolutePath());
                                }
                            }
                            // One file can match at most one base name, so the loop stops after
                            // the first match.
                            break;
                        }
                    }
                } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    /**
     * Same recursive walk as the base-name variant, but compares whole file names
     * case-insensitively against the given list. The label parameter is accepted but the message
     * text is fixed.
     */
    private static void deleteLegacyItemsBySimpleName(File itemsDir, String[] simpleNames, Result r, boolean logActions, String label) {
        if (itemsDir == null || !itemsDir.exists()) return;
        try {
            java.nio.file.Files.walk(itemsDir.toPath()).forEach(p -> {
                try {
                    if (java.nio.file.Files.isDirectory(p)) return;
                    String nameLower = p.getFileName().toString().toLowerCase();
                    for (String sn : simpleNames) {
                        if (nameLower.equals(sn.toLowerCase())) {
                            if (java.nio.file.Files.deleteIfExists(p)) {
                                r.removed++;
                                if (logActions) {
                                    r.messages.add("[OraxenInstaller] Removed legacy items file with duplicate recipes: " + p.toFile().getAbsolutePath());
                                }
                            }
                            break;
                        }
                    }
                } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    // Dry-run probe: counts bundled assets and those already present without copying
    public static final class Probe {
        public int bundledItems;
        public int bundledTextures;
        public int bundledNamespaceModels;
        public int existingItems;
        public int existingTextures;
        public int existingNamespaceModels;
        /**
         * The destination fields are absolute path strings, filled in even when no bundled files
         * are found.
         */
        public String destItemsDir;
        public String destTexturesNamespaceDir;
        public String destModelsNamespaceDir;
        public String destModelsGlobalDir;
    }

    /**
     * Callback that receives one call per bundled file; the install code does not use it.
     */
    private interface ProbeSink {
        void add(boolean isBundled, boolean exists, String category);
    }

    /**
     * It does not check whether Oraxen is enabled and never creates folders or files. Only the
     * items prefix and the two namespaced prefixes are counted. For example, five bundled items of
     * which three already exist on disk give bundledItems=5 and existingItems=3.
     */
    public Probe probe() {
        Probe p = new Probe();
        File oraxenDir = new File(plugin.getServer().getWorldContainer(), "plugins/Oraxen");
        File itemsDir = new File(oraxenDir, "items");
        File packTexturesDir = new File(oraxenDir, "pack/textures");
        File packModelsDir = new File(oraxenDir, "pack/models");

        p.destItemsDir = itemsDir.getAbsolutePath();
        p.destTexturesNamespaceDir = new File(packTexturesDir, "runestonemmo").getAbsolutePath();
        p.destModelsNamespaceDir = new File(packModelsDir, "runestonemmo").getAbsolutePath();
        p.destModelsGlobalDir = packModelsDir.getAbsolutePath();

        // initialize counters
        p.bundledItems = 0;
        p.bundledTextures = 0;
        p.bundledNamespaceModels = 0;
        p.existingItems = 0;
        p.existingTextures = 0;
        p.existingNamespaceModels = 0;

        // Items
        countUnderPrefix("oraxen/items/", itemsDir, packTexturesDir, packModelsDir, (isBundled, exists, kind) -> {
            // Every sink call passes isBundled as true, so the bundled count is the number of
            // readable resources found and the existing count is a subset of it.
            if (isBundled) p.bundledItems++;
            if (exists) p.existingItems++;
        });
        // Textures for namespace
        countUnderPrefix("oraxen/pack/runestonemmo/textures/", itemsDir, packTexturesDir, packModelsDir, (isBundled, exists, kind) -> {
            if (isBundled) p.bundledTextures++;
            if (exists) p.existingTextures++;
        });
        // Models for namespace
        countUnderPrefix("oraxen/pack/runestonemmo/models/", itemsDir, packTexturesDir, packModelsDir, (isBundled, exists, kind) -> {
            if (isBundled) p.bundledNamespaceModels++;
            if (exists) p.existingNamespaceModels++;
        });

        return p;
    }

    private void copyOwnedResource(String resourcePath, File itemsDir, File packTexturesDir, File packModelsDir,
                                   boolean overwriteAll, boolean logActions, Result r) {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) return;
            Path dest = mapDestination(itemsDir, packTexturesDir, packModelsDir, resourcePath);
            if (dest == null) return;
            Files.createDirectories(dest.getParent());
            boolean exists = Files.exists(dest);
            if (exists && !overwriteAll) {
                r.skipped++;
                if (logActions) r.messages.add("[OraxenInstaller] Skipped existing: " + dest);
                return;
            }
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            r.copied++;
            if (logActions) r.messages.add("[OraxenInstaller] Installed: " + dest);
        } catch (IOException io) {
            r.failed++;
            r.messages.add("[OraxenInstaller] Failed to install resource '" + resourcePath + "': " + io.getMessage());
        }
    }

    /**
     * Enumerates every file under dirPrefix and copies each one to its mapped destination. An
     * existing target is counted as skipped unless overwriteAll is set, in which case it is
     * replaced. A prefix that is not bundled returns without any message.
     */
    private void copyDirectoryResources(String dirPrefix, File itemsDir, File packTexturesDir, File packModelsDir,
                                        boolean overwriteAll, boolean logActions, Result r) {
        try {
            // The class loader returns a URL for the directory entry itself, and its protocol
            // decides whether the jar branch or the plain-directory branch enumerates it.
            URL url = plugin.getClass().getClassLoader().getResource(dirPrefix);
            if (url == null) return;
            String protocol = url.getProtocol();
            if ("jar".equalsIgnoreCase(protocol)) {
                String path = url.toString();
                // A jar URL looks like jar:file:/.../plugin.jar!/oraxen/items/; the part between
                // the "jar:" prefix and "!" is the jar file's own URI.
                int sep = path.indexOf("!");
                if (sep > 0) {
                    Path jarPath = Path.of(URI.create(path.substring("jar:".length(), sep)));
                    // Opens a separate zip file system on the jar so its directory tree can be
                    // walked with Files.walk; it is closed in the finally block below.
                    FileSystem fs = FileSystems.newFileSystem(jarPath, (ClassLoader) null);
                    try {
                        // Paths inside the zip file system are absolute, so the resource prefix is
                        // rooted with a leading slash.
                        Path root = fs.getPath("/" + dirPrefix);
                        if (Files.exists(root)) {
                            Files.walk(root).forEach(p -> {
                                try {
                                    if (Files.isDirectory(p)) return;
                                    // The relative path is normalised to forward slashes and
                                    // appended to the prefix, giving the same resource name that
                                    // getResource expects, such as oraxen/items/sub/a.yml.
                                    String rel = root.relativize(p).toString().replace('\\', '/');
                                    String resourcePath = dirPrefix + rel;
                                    // Contents are read back through the plugin's resource lookup,
                                    // not from the zip path; a null stream skips the file
                                    // silently.
                                    try (InputStream in = plugin.getResource(resourcePath)) {
                                        if (in == null) return;
                                        Path dest = mapDestination(itemsDir, packTexturesDir, packModelsDir, resourcePath);
                                        if (dest == null) return;
                                        Files.createDirectories(dest.getParent());
                                        boolean exists = Files.exists(dest);
                                        // Only the skip decision depends on overwriteAll; the copy
                                        // below always uses REPLACE_EXISTING, so it also covers a
                                        // file that appears between the check and the copy.
                                        if (exists && !overwriteAll) {
                                            r.skipped++;
                                            if (logActions) r.messages.add("[OraxenInstaller] Skipped existing: " + dest);
                                            return;
                                        }
                                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                                        r.copied++;
                                        if (logActions) r.messages.add("[OraxenInstaller] Installed: " + dest);
                                    }
                                } catch (IOException ioe) {
                                    r.failed++;
                                    r.messages.add("[OraxenInstaller] Failed copying under '" + dirPrefix + "': " + ioe.getMessage());
                                }
                            });
                        }
                    } finally {
                        // Closing releases the jar file handle; a close error is ignored because
                        // the copies have already finished.
                        try { fs.close(); } catch (IOException ignored) {}
                    }
                }
            } else if ("file".equalsIgnoreCase(protocol)) {
                // Loose resources, for example when running from an unpacked build, are walked
                // directly from the directory the URL points to.
                File base = new File(url.toURI());
                if (base.exists()) {
                    Files.walk(base.toPath()).forEach(p -> {
                        try {
                            if (Files.isDirectory(p)) return;
                            String rel = base.toPath().relativize(p).toString().replace('\\', '/');
                            String resourcePath = dirPrefix + rel;
                            try (InputStream in = plugin.getResource(resourcePath)) {
                                if (in == null) return;
                                Path dest = mapDestination(itemsDir, packTexturesDir, packModelsDir, resourcePath);
                                if (dest == null) return;
                                Files.createDirectories(dest.getParent());
                                boolean exists = Files.exists(dest);
                                if (exists && !overwriteAll) {
                                    r.skipped++;
                                    if (logActions) r.messages.add("[OraxenInstaller] Skipped existing: " + dest);
                                    return;
                                }
                                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                                r.copied++;
                                if (logActions) r.messages.add("[OraxenInstaller] Installed: " + dest);
                            }
                        } catch (Exception ioe) {
                            // This branch catches any exception per file, whereas the jar branch
                            // catches only IOException per file.
                            r.failed++;
                            r.messages.add("[OraxenInstaller] Failed copying under '" + dirPrefix + "': " + ioe.getMessage());
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Errors outside the per-file handlers, including a walk that fails part-way, end the
            // whole prefix and add one to the failed counter.
            r.failed++;
            r.messages.add("[OraxenInstaller] Directory enumeration failed for '" + dirPrefix + "': " + e.getMessage());
        }
    }

    /**
     * Maps a resource path to a disk location by prefix; for example
     * oraxen/pack/runestonemmo/models/item/x.json becomes pack/models/runestonemmo/item/x.json
     * under the Oraxen folder.
     */
    private static Path mapDestination(File itemsDir, File packTexturesDir, File packModelsDir, String resourcePath) {
        String rp = resourcePath.replace('\\', '/');
        // Backslashes have already been replaced, so the prefix checks work with Windows-style
        // relative paths too.
        if (rp.startsWith("oraxen/items/")) {
            return new File(itemsDir, rp.substring("oraxen/items/".length())).toPath();
        } else if (rp.startsWith("oraxen/pack/runestonemmo/textures/")) {
            String rel = rp.substring("oraxen/pack/runestonemmo/textures/".length());
            return new File(new File(packTexturesDir, "runestonemmo"), rel).toPath();
        } else if (rp.startsWith("oraxen/pack/runestonemmo/models/")) {
            String rel = rp.substring("oraxen/pack/runestonemmo/models/".length());
            return new File(new File(packModelsDir, "runestonemmo"), rel).toPath();
        } else if (rp.startsWith("oraxen/pack/textures/")) {
            return new File(packTexturesDir, rp.substring("oraxen/pack/textures/".length())).toPath();
        } else if (rp.startsWith("oraxen/pack/models/")) {
            return new File(packModelsDir, rp.substring("oraxen/pack/models/".length())).toPath();
        }
        // Unknown prefixes map to null, which callers treat as "do not copy" and, when probing, as
        // "not existing".
        return null;
    }

    /**
     * Mirrors the copy enumeration but only reports each bundled file and whether its destination
     * exists; per-file errors are ignored and never reach the sink.
     */
    private void countUnderPrefix(String dirPrefix, File itemsDir, File packTexturesDir, File packModelsDir, ProbeSink sink) {
        try {
            URL url = plugin.getClass().getClassLoader().getResource(dirPrefix);
            if (url == null) return;
            String protocol = url.getProtocol();
            if ("jar".equalsIgnoreCase(protocol)) {
                String path = url.toString();
                int sep = path.indexOf("!");
                if (sep > 0) {
                    Path jarPath = Path.of(URI.create(path.substring("jar:".length(), sep)));
                    FileSystem fs = FileSystems.newFileSystem(jarPath, (ClassLoader) null);
                    try {
                        Path root = fs.getPath("/" + dirPrefix);
                        if (Files.exists(root)) {
                            Files.walk(root).forEach(p -> {
                                try {
                                    if (Files.isDirectory(p)) return;
                                    String rel = root.relativize(p).toString().replace('\\', '/');
                                    String resourcePath = dirPrefix + rel;
                                    try (InputStream in = plugin.getResource(resourcePath)) {
                                        if (in == null) return;
                                        Path dest = mapDestination(itemsDir, packTexturesDir, packModelsDir, resourcePath);
                                        // A file with no mapped destination is still counted as
                                        // bundled but never as existing.
                                        boolean exists = dest != null && Files.exists(dest);
                                        sink.add(true, exists, dirPrefix);
                                    }
                                } catch (IOException ignored) {}
                            });
                        }
                    } finally {
                        try { fs.close(); } catch (IOException ignored) {}
                    }
                }
            } else if ("file".equalsIgnoreCase(protocol)) {
                File base = new File(url.toURI());
                if (base.exists()) {
                    Files.walk(base.toPath()).forEach(p -> {
                        try {
                            if (Files.isDirectory(p)) return;
                            String rel = base.toPath().relativize(p).toString().replace('\\', '/');
                            String resourcePath = dirPrefix + rel;
                            try (InputStream in = plugin.getResource(resourcePath)) {
                                if (in == null) return;
                                Path dest = mapDestination(itemsDir, packTexturesDir, packModelsDir, resourcePath);
                                boolean exists = dest != null && Files.exists(dest);
                                sink.add(true, exists, dirPrefix);
                            }
                        } catch (Exception ignored) {}
                    });
                }
            }
        } catch (Exception e) {
            // Unlike install, the probe has no result message list, so enumeration failures go
            // straight to the logger as warnings.
            log.warning("[OraxenInstaller] Directory enumeration failed for '" + dirPrefix + "': " + e.getMessage());
        }
    }

    /**
     * A missing path is a no-op. Individual delete errors are ignored, so part of the tree can be
     * left behind without any signal to the caller.
     */
    private static void deleteDirectoryRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        // In reverse order a child path sorts before its parent, so files and subfolders are
        // deleted before the folders that contain them; a non-empty folder could not be deleted
        // otherwise.
        Files.walk(path)
                .sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                });
    }
}
