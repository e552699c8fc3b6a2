/*
 * Stops farmland from being trampled when trample.disable_crop_trample is on in farming.yml. A
 * player's step (a PHYSICAL interact on FARMLAND) and a mob's step (an entity interact on
 * FARMLAND) are cancelled in the listed worlds, or in every world when the list is empty. A
 * ravager's step is let through when trample.allow_ravager_trample is on.
 */
package com.cyvivik.skills.farming;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FarmlandTrampleListener implements Listener {
    private final JavaPlugin plugin;
    private final FarmingConfig config;

    public FarmlandTrampleListener(JavaPlugin plugin, FarmingConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler
    public void onPlayerTrample(PlayerInteractEvent event) {
        if (event.getAction() != Action.PHYSICAL) return;
        if (isProtectedFarmland(event.getClickedBlock())) event.setCancelled(true);
    }

    @EventHandler
    public void onEntityTrample(EntityInteractEvent event) {
        if (!isProtectedFarmland(event.getBlock())) return;
        if (config.isAllowRavagerTrample() && event.getEntity().getType() == EntityType.RAVAGER) return;
        event.setCancelled(true);
    }

    private boolean isProtectedFarmland(Block block) {
        if (!config.isDisableCropTrample()) return false;
        if (block == null || block.getType() != Material.FARMLAND) return false;
        // An empty world list protects every world; names are matched exactly as written.
        return config.getTrampleWorlds().isEmpty() || config.getTrampleWorlds().contains(block.getWorld().getName());
    }
}
