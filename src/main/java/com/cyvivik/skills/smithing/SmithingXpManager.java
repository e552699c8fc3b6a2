/*
 * Reads and adds one skill's total XP for each player through the shared skills data store, under
 * a fixed skill id. It also converts a total into a level, capped at a maximum level that is never
 * below 1.
 */
package com.cyvivik.skills.smithing;

import com.cyvivik.core.xp.ProfessionXpCurve;
import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

public final class SmithingXpManager {
    private final SkillsDataManager data;
    private final String skillId;
    private final int maxLevel;

    public SmithingXpManager(SkillsDataManager data, String skillId, int maxLevel) {
        this.data = data;
        this.skillId = skillId;
        this.maxLevel = Math.max(1, maxLevel);
    }

    public long addXp(UUID playerId, long delta) {
        // A zero or negative delta does not write anything and just returns the current total.
        if (delta <= 0) return getTotalXp(playerId);
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }

    public int getLevel(UUID playerId) {
        long total = getTotalXp(playerId);
        return ProfessionXpCurve.levelFromTotalXp(total, maxLevel);
    }
}
