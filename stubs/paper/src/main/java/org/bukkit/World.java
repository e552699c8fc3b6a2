// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit;

import org.bukkit.block.Block;

import java.util.UUID;

public interface World {
    String getName();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);
}
