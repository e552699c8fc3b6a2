/*
 * Binds the shared SkillsDataManager to one skill id, so listeners read and add XP without passing
 * the id; a zero or negative delta returns the unchanged total.
 */
package com.cyvivik.skills.cooking;

import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

public final class CookingXpManager {

    private final SkillsDataManager data;
    private final String skillId;

    public CookingXpManager(SkillsDataManager data, String skillId) {
        this.data = data;
        this.skillId = skillId;
    }

    public long addXp(UUID playerId, long delta) {
        if (delta <= 0L) return getTotalXp(playerId);
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }
}
