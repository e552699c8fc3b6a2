/*
 * Reads and writes Foraging XP in SkillsDataManager under a fixed skill id and derives a level
 * with its own square-root curve instead of ProfessionXpCurve. The level cap is fixed at
 * construction.
 */
package com.cyvivik.skills.foraging;

import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

public final class ForagingXpManager {
    private final SkillsDataManager data;
    private final String skillId;
    private final int maxLevel;

    public ForagingXpManager(SkillsDataManager data, String skillId, int maxLevel) {
        this.data = data;
        this.skillId = skillId;
        // A configured cap of 0 or below becomes 1, so the clamp in getLevel always has a valid
        // upper bound.
        this.maxLevel = Math.max(1, maxLevel);
    }

    public long addXp(UUID playerId, long delta) {
        // A zero or negative delta returns the current total without touching the store.
        if (delta <= 0) return getTotalXp(playerId);
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }

    /** Square-root level curve, clamped to [1, maxLevel]. */
    public int getLevel(UUID playerId) {
        long total = getTotalXp(playerId);
        // Floating-point division avoids truncating the total first. Examples: 2,500 gives 100,
        // whose square root is 10, so level 10; 2,499 gives a root of about 9.99, floored to 9;
        // any total below 25 floors to 0 and is raised to 1.
        int lvl = (int) Math.floor(Math.sqrt(total / 25.0));
        if (lvl < 1) lvl = 1;
        if (lvl > maxLevel) lvl = maxLevel;
        return lvl;
    }
}
