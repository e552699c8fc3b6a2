// Stand-in for Oraxen's block API (called members only); see README.
package io.th0rgal.oraxen.api;

import org.bukkit.Location;
import org.bukkit.Material;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The custom blocks placed in the worlds: each is a note block whose position is kept here with its kind. */
public final class OraxenBlocks {
    private record Pos(UUID world, int x, int y, int z) {
        static Pos of(Location l) { return new Pos(l.getWorld().getUID(), l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    }

    private static final Map<Pos, OraxenBlock> PLACED = new ConcurrentHashMap<>();

    private OraxenBlocks() { }

    /** The kind of custom block with that item id, or null when no custom block item has that id. */
    public static OraxenBlock getOraxenBlockById(String itemID) {
        OraxenItems.Item item = OraxenItems.get(itemID);
        return item != null && item.block() ? new OraxenBlock(itemID) : null;
    }

    /** Places the custom block at the location; false when the id names no custom block. */
    public static boolean place(String itemID, Location location) {
        OraxenBlock block = getOraxenBlockById(itemID);
        if (block == null || location == null || location.getWorld() == null) return false;
        location.getBlock().setType(Material.NOTE_BLOCK);
        PLACED.put(Pos.of(location), block);
        return true;
    }

    /** The custom block at the location, or null; one whose note block was replaced since is forgotten. */
    public static OraxenBlock getOraxenBlock(Location location) {
        if (location == null || location.getWorld() == null) return null;
        Pos pos = Pos.of(location);
        OraxenBlock block = PLACED.get(pos);
        if (block != null && location.getBlock().getType() != Material.NOTE_BLOCK) {
            PLACED.remove(pos);
            return null;
        }
        return block;
    }
}
