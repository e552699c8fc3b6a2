// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    /** x and z are chunk-local (0-15). */
    Block getBlock(int x, int y, int z);

    boolean isLoaded();
}
