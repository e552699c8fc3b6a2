// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the SkillDefs that skill plug-ins register, by id. */
public final class SkillsRegistry {
    private final Map<String, SkillDef> skills = new ConcurrentHashMap<>();

    public void register(SkillDef def) { skills.put(def.id(), def); }

    public void unregister(String id) { skills.remove(id); }

    public SkillDef get(String id) { return skills.get(id); }
}
