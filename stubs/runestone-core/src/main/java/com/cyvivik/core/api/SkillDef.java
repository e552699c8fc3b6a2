// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core.api;

import java.util.UUID;

/** A skill as the core knows it: how to read a player's total XP, add to it and set it. */
public record SkillDef(String id, String displayName, int maxLevel, SkillProgressProvider progress,
                       AddXpMutator addXp, SetTotalXpMutator setTotalXp) {

    @FunctionalInterface
    public interface AddXpMutator {
        boolean addXp(UUID playerId, long amount, String reason);
    }

    @FunctionalInterface
    public interface SetTotalXpMutator {
        boolean setTotalXp(UUID playerId, long totalXp, String reason);
    }
}
