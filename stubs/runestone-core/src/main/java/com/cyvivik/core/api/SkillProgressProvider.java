// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core.api;

import java.util.UUID;

@FunctionalInterface
public interface SkillProgressProvider {
    long getTotalXp(UUID playerId);
}
