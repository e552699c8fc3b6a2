// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

import java.util.List;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();

    void sendActionBar(Component message);

    boolean isFlying();

    void setFlying(boolean flying);

    boolean isGliding();

    void setGliding(boolean gliding);

    void setInsideVehicle(boolean inside);

    boolean isOnGround();

    void setOp(boolean op);

    void addPermission(String permission);

    /** Moves the player without firing events (the stand-in's way for a test to walk a player). */
    void setLocation(Location location);

    /** Every message the player was sent, in order. */
    List<String> getMessages();
}
