// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Ageable;

public interface CaveVines extends Ageable, CaveVinesPlant {
}
