// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Biome getBiome();

    void setBiome(Biome biome);

    BlockState getState();

    boolean isEmpty();

    boolean breakNaturally();

    boolean breakNaturally(ItemStack tool);
}
