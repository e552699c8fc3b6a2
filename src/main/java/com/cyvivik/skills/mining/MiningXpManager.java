/*
 * Binds SkillsDataManager's per-skill XP store to one skill id for Mining. addXp ignores zero or
 * negative deltas and returns the unchanged total; otherwise it returns the total the store
 * reports after adding.
 */
package com.cyvivik.skills.mining;

import com.cyvivik.skills.data.SkillsDataManager;

import java.util.UUID;

/**
 * Thin wrapper around per-profession XP storage for Mining.
 */
public final class MiningXpManager {

    private final SkillsDataManager data;
    private final String skillId;

    public MiningXpManager(SkillsDataManager data, String skillId) {
        this.data = data;
        this.skillId = skillId;
    }

    public long addXp(UUID playerId, long delta) {
        if (delta <= 0) return getTotalXp(playerId);
        return data.addXp(playerId, skillId, delta);
    }

    public long getTotalXp(UUID playerId) {
        return data.getTotalXp(playerId, skillId);
    }
}
