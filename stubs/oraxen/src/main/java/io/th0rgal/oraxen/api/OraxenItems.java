// Stand-in for Oraxen's item API (called members only, plus what its stand-in plug-in uses); see README.
package io.th0rgal.oraxen.api;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** The custom items read from the item files, by id; a stack made of one carries its id in its persistent data. */
public final class OraxenItems {
    private static final NamespacedKey ID = new NamespacedKey("oraxen", "id");

    /** A custom item: its base material, and whether it is a block (it has a noteblock mechanic). */
    record Item(Material material, boolean block) { }

    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();

    private OraxenItems() { }

    /** The id of the custom item the stack was made of, or null for any other stack. */
    public static String getIdByItem(ItemStack item) {
        return item == null ? null : item.getPersistentDataContainer().get(ID, PersistentDataType.STRING);
    }

    static Item get(String id) { return id == null ? null : ITEMS.get(id); }

    /** A stack of the custom item, or null when no item has that id. */
    public static ItemStack create(String id, int amount) {
        Item item = get(id);
        if (item == null) return null;
        ItemStack stack = new ItemStack(item.material(), amount);
        stack.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id);
        return stack;
    }

    /**
     * Reads every .yml file under the folder (its top-level keys are item ids, each with a material and, for a
     * block, Mechanics.noteblock) in place of the items known so far; returns how many were read.
     */
    public static int load(File folder, Logger log) {
        ITEMS.clear();
        if (!folder.isDirectory()) return 0;
        List<Path> files;
        try (Stream<Path> s = Files.walk(folder.toPath())) {
            files = s.filter(p -> p.toString().endsWith(".yml")).sorted().toList();
        } catch (IOException e) {
            log.warning("Could not read " + folder + ": " + e);
            return 0;
        }
        for (Path p : files) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(p.toFile());
            for (String id : yml.getKeys(false)) {
                Material m = Material.matchMaterial(yml.getString(id + ".material"));
                if (m == null) {
                    log.warning("Item " + id + " in " + p.getFileName() + " has no valid material");
                    continue;
                }
                ITEMS.put(id, new Item(m, yml.contains(id + ".Mechanics.noteblock")));
            }
        }
        return ITEMS.size();
    }
}
