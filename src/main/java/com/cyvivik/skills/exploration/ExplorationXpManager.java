/*
 * Binds one skill id to the shared skills data manager, so exploration code reads and adds XP for
 * that skill without passing the id around.
 */
package com.cyvivik.skills.exploration;

import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

public final class ExplorationXpManager {
    private final SkillsDataManager data;
    private final String skillId;

    public ExplorationXpManager(SkillsDataManager data, String skillId) {
        this.data = data;
        this.skillId = skillId;
    }

    /** Add XP (ignored if not positive). Returns the new total. */
    public long addXp(UUID playerId, long delta) {
        if (delta <= 0) return getTotalXp(playerId);
        // Returns whatever total the data manager reports after adding.
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }
}
