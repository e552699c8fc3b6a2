// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
