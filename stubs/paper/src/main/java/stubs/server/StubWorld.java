// Stand-in for a Paper world: blocks (type, block data, biome, tile state) kept in memory, and chunks that are
// loaded or not.
package stubs.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StubWorld implements World {
    private final StubServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    final Map<Long, ItemStack[]> campfireItems = new HashMap<>();
    final Map<Long, PersistentDataContainer> tileData = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private Biome defaultBiome = Biome.PLAINS;

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
        // Derived from the name, so a world of the same name gets the same UID on every run,
        // whereas Bukkit gives a world a random UID when it is created.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    synchronized BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d : StubBlockData.create(Material.AIR);
    }

    synchronized void setData(int x, int y, int z, BlockData data) {
        long k = key(x, y, z);
        if (data.getMaterial().isAir()) blocks.remove(k); else blocks.put(k, data);
        campfireItems.remove(k);
        tileData.remove(k);
    }

    synchronized Biome biome(int x, int y, int z) { return biomes.getOrDefault(key(x, y, z), defaultBiome); }

    synchronized void setBiome(int x, int y, int z, Biome b) { biomes.put(key(x, y, z), b); }

    /** The biome of every block not given its own. */
    public void setDefaultBiome(Biome b) { this.defaultBiome = b; }

    /** Fills a box of blocks (inclusive corners) with one material. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) setData(x, y, z, StubBlockData.create(m));
    }

    /** Marks the chunk loaded and fires its ChunkLoadEvent. */
    public Chunk loadChunk(int cx, int cz, boolean newChunk) {
        synchronized (this) { loadedChunks.add(chunkKey(cx, cz)); }
        Chunk c = getChunkAt(cx, cz);
        server.getPluginManager().callEvent(new ChunkLoadEvent(c, newChunk));
        return c;
    }

    public synchronized void unloadChunk(int cx, int cz) { loadedChunks.remove(chunkKey(cx, cz)); }

    @Override public String getName() { return name; }

    @Override public UUID getUID() { return uid; }

    /**
     * Fixed for every world in this stub, whereas Bukkit worlds take their height range from their
     * dimension.
     */
    @Override public int getMinHeight() { return -64; }

    @Override public int getMaxHeight() { return 320; }

    @Override public Block getBlockAt(int x, int y, int z) { return new StubBlock(this, x, y, z); }

    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public synchronized int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (blocks.containsKey(key(x, y, z))) return y;
        }
        return getMinHeight();
    }

    @Override public synchronized boolean isChunkLoaded(int cx, int cz) { return loadedChunks.contains(chunkKey(cx, cz)); }

    @Override
    public Chunk getChunkAt(int cx, int cz) {
        return new Chunk() {
            @Override public int getX() { return cx; }

            @Override public int getZ() { return cz; }

            @Override public World getWorld() { return StubWorld.this; }

            @Override public Block getBlock(int x, int y, int z) { return getBlockAt((cx << 4) + (x & 15), y, (cz << 4) + (z & 15)); }

            @Override public boolean isLoaded() { return isChunkLoaded(cx, cz); }
        };
    }
}
