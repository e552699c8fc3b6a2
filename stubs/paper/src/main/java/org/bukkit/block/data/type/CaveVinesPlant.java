// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface CaveVinesPlant extends BlockData {
    boolean isBerries();

    void setBerries(boolean berries);
}
