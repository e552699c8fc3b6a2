// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    boolean isPersistent();

    void setPersistent(boolean persistent);

    int getDistance();

    void setDistance(int distance);
}
