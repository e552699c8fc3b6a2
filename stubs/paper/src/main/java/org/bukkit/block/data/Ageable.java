// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
