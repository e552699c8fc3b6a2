// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean update(boolean force);
}
