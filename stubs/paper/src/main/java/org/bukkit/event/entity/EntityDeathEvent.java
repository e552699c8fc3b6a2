// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

import java.util.List;

public class EntityDeathEvent extends Event {
    private final LivingEntity entity;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
}
