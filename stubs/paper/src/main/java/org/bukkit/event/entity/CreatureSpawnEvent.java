// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class CreatureSpawnEvent extends CancellableEvent {
    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { this.entity = entity; this.reason = reason; }

    public LivingEntity getEntity() { return entity; }

    public SpawnReason getSpawnReason() { return reason; }

    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, EGG, BREEDING, CUSTOM, COMMAND, BUILD_IRONGOLEM, BUILD_SNOWMAN, SLIME_SPLIT, TRIAL_SPAWNER, DEFAULT }
}
