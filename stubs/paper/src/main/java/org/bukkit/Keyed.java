// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
