/*
 * Forwards Farming XP reads and writes to SkillsDataManager, always under the skill id given at
 * construction.
 */
package com.cyvivik.skills.farming;

import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

/**
 * Awards Farming XP into SkillsDataManager under the configured skill id.
 */
public final class FarmingXpManager {
    private final SkillsDataManager data;
    private final String skillId;

    public FarmingXpManager(SkillsDataManager data, String skillId) {
        this.data = data;
        this.skillId = skillId;
    }

    public long addXp(UUID playerId, long delta) {
        // Zero or negative deltas write nothing and return the current total unchanged.
        if (delta <= 0) return getTotalXp(playerId);
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }
}
