/*
 * Forwards player quit and teleport events to ExplorationService at MONITOR priority, after other
 * handlers have settled the outcome. A quit passes the player's UUID to clearPlayer. A teleport
 * that was not cancelled passes the UUID and its destination to setLastLocation.
 */
package com.cyvivik.skills.exploration;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class ExplorationListener implements Listener {
    private final ExplorationService service;

    public ExplorationListener(ExplorationService service){
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e){
        service.clearPlayer(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e){
        service.setLastLocation(e.getPlayer().getUniqueId(), e.getTo());
    }
}
