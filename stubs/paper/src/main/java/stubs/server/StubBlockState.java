// Stand-in for Paper's block states: a plain state, tile states with persistent data, and campfires with slots.
package stubs.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Campfire;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

import java.util.Set;

public class StubBlockState implements BlockState {
    /**
     * Tile entities outside this set, such as hoppers or signs, get a plain state here, not a
     * TileState as in Paper.
     */
    private static final Set<Material> TILES = Set.of(Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.CHEST,
            Material.BARREL, Material.SPAWNER, Material.CAMPFIRE, Material.SOUL_CAMPFIRE);

    final Block block;
    final StubWorld world;
    final int x, y, z;
    private final BlockData data;

    StubBlockState(Block block, StubWorld world, int x, int y, int z) {
        this.block = block; this.world = world; this.x = x; this.y = y; this.z = z;
        this.data = block.getBlockData();
    }

    static BlockState of(Block b, StubWorld w, int x, int y, int z) {
        Material m = b.getType();
        if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) return new Camp(b, w, x, y, z);
        if (TILES.contains(m)) return new Tile(b, w, x, y, z);
        return new StubBlockState(b, w, x, y, z);
    }

    @Override public Block getBlock() { return block; }

    @Override public Material getType() { return data.getMaterial(); }

    @Override public BlockData getBlockData() { return data.clone(); }

    @Override public World getWorld() { return world; }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override
    public boolean update(boolean force) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data);
        return true;
    }

    static class Tile extends StubBlockState implements TileState {
        Tile(Block b, StubWorld w, int x, int y, int z) { super(b, w, x, y, z); }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            // The world's own container is returned, so changes apply at once, without update(),
            // unlike Paper's state, which holds a copy until update().
            synchronized (world) { return world.tileData.computeIfAbsent(StubWorld.key(x, y, z), k -> new PersistentDataContainer()); }
        }
    }

    /** A campfire's four slots, kept by the world. */
    static final class Camp extends Tile implements Campfire {
        Camp(Block b, StubWorld w, int x, int y, int z) { super(b, w, x, y, z); }

        private ItemStack[] slots() {
            // The world's own array is used, so setItem takes effect without update(), unlike
            // Paper's campfire state.
            synchronized (world) { return world.campfireItems.computeIfAbsent(StubWorld.key(x, y, z), k -> new ItemStack[4]); }
        }

        @Override public int getSize() { return 4; }

        @Override public ItemStack getItem(int index) { return slots()[index]; }

        @Override public void setItem(int index, ItemStack item) { slots()[index] = item; }
    }
}
