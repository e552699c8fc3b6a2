// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    boolean isAdult();

    void setBaby();

    void setAdult();
}
