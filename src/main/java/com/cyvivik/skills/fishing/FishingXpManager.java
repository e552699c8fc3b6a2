/*
 * Thin adapter that stores and reads Fishing XP in SkillsDataManager under the skill id fixed at
 * construction. Non-positive deltas and null players never reach the store, and getLevel turns the
 * stored total into a level through ProfessionXpCurve using a cap supplied by the caller.
 */
package com.cyvivik.skills.fishing;

import com.cyvivik.core.xp.ProfessionXpCurve;
import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class FishingXpManager {

    private final SkillsDataManager data;
    private final String skillId;

    public FishingXpManager(SkillsDataManager data, String skillId) {
        this.data = data;
        this.skillId = skillId;
    }

    public long addXp(UUID playerId, long delta) {
        // A delta of 0 or -5 leaves the data unchanged and returns the current total.
        if (delta <= 0) return getTotalXp(playerId);
        return data.addXp(playerId, skillId, delta);
    }

    public long addXp(Player player, long delta) {
        // A null player returns 0 rather than any stored total.
        if (player == null) return 0L;
        return addXp(player.getUniqueId(), delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }

    public int getLevel(UUID playerId, int maxLevel) {
        long total = getTotalXp(playerId);
        return ProfessionXpCurve.levelFromTotalXp(total, maxLevel);
    }
}
