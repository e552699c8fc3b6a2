// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core.api;

import java.util.List;

/** A service that skill plug-ins register, listing the skills they serve. */
@FunctionalInterface
public interface RunestoneSkillRegistry {
    List<SkillInfo> getSkills();

    record SkillInfo(String id, String displayName, int maxLevel) { }
}
