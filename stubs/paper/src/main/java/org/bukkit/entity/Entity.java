// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

import java.util.UUID;

public interface Entity extends PersistentDataHolder {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isInsideVehicle();

    Component customName();

    void customName(Component name);
}
