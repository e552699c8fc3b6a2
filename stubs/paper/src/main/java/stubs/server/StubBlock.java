// Stand-in for a Paper block: a view of one position of a StubWorld; block data set with physics settles a leaf's distance.
package stubs.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StubBlock implements Block {
    private final StubWorld world;
    private final int x, y, z;

    StubBlock(StubWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Material getType() { return world.data(x, y, z).getMaterial(); }

    @Override public void setType(Material type) { world.setData(x, y, z, StubBlockData.create(type)); }

    /**
     * applyPhysics is ignored here; Paper updates the neighbouring blocks when it is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setBlockData(data);
        if (applyPhysics && world.data(x, y, z) instanceof Leaves l) l.setDistance(logDistance());
    }

    @Override public BlockData getBlockData() { return world.data(x, y, z).clone(); }

    @Override public void setBlockData(BlockData data) { world.setData(x, y, z, data.clone()); }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public World getWorld() { return world; }

    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public Block getRelative(int dx, int dy, int dz) { return new StubBlock(world, x + dx, y + dy, z + dz); }

    @Override public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }

    @Override public Biome getBiome() { return world.biome(x, y, z); }

    @Override public void setBiome(Biome biome) { world.setBiome(x, y, z, biome); }

    @Override public BlockState getState() { return StubBlockState.of(this, world, x, y, z); }

    @Override public boolean isEmpty() { return getType().isAir(); }

    @Override
    public boolean breakNaturally() {
        if (getType().isAir()) return false;
        // No items drop here, unlike Paper, which drops the block's items.
        setType(Material.AIR);
        return true;
    }

    /**
     * The tool is ignored here, while Paper uses it to choose the drops.
     */
    @Override public boolean breakNaturally(ItemStack tool) { return breakNaturally(); }

    /** What physics settles a leaf's distance to: steps through leaves to the nearest log, 7 when none is within 6. */
    private int logDistance() {
        List<Block> layer = List.of(this);
        Set<Block> seen = new HashSet<>(layer);
        for (int d = 1; d < 7; d++) {
            List<Block> next = new ArrayList<>();
            for (Block b : layer) {
                for (BlockFace f : new BlockFace[] {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}) {
                    Block n = b.getRelative(f);
                    if (Tag.LOGS.isTagged(n.getType())) return d;
                    if (Tag.LEAVES.isTagged(n.getType()) && seen.add(n)) next.add(n);
                }
            }
            layer = next;
        }
        return 7;
    }

    @Override public boolean equals(Object o) { return o instanceof StubBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override public int hashCode() { return Long.hashCode(StubWorld.key(x, y, z)) * 31 + world.hashCode(); }

    @Override public String toString() { return "StubBlock{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
