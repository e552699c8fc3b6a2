// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
