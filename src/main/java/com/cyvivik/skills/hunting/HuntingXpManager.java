/*
 * Ties hunting XP storage to a single skill id in SkillsDataManager and derives levels from stored
 * totals through ProfessionXpCurve, capped at the configured maximum level.
 */
package com.cyvivik.skills.hunting;

import com.cyvivik.core.xp.ProfessionXpCurve;
import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

public final class HuntingXpManager {

    private final SkillsDataManager data;
    private final String skillId;
    private final int maxLevel;

    public HuntingXpManager(SkillsDataManager data, String skillId, int maxLevel) {
        this.data = data;
        this.skillId = skillId;
        this.maxLevel = maxLevel;
    }

    public long addXp(UUID playerId, long delta) {
        // A zero or negative delta writes nothing and just returns the current total, so callers
        // always get a total back.
        if (delta <= 0L) {
            return getTotalXp(playerId);
        }
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }

    /**
     * The level is recomputed from the stored total on each call rather than cached.
     */
    public int getLevel(UUID playerId) {
        return ProfessionXpCurve.levelFromTotalXp(getTotalXp(playerId), maxLevel);
    }
}
