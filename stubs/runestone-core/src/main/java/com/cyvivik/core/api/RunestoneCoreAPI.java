// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core.api;

public final class RunestoneCoreAPI {
    private static volatile RunestoneCoreAPI instance;
    private final SkillsRegistry skillsRegistry;

    public RunestoneCoreAPI(SkillsRegistry skillsRegistry) { this.skillsRegistry = skillsRegistry; }

    public static boolean isAvailable() { return instance != null; }

    public static RunestoneCoreAPI get() {
        if (instance == null) throw new IllegalStateException("RunestoneCore is not enabled");
        return instance;
    }

    public static void set(RunestoneCoreAPI api) { instance = api; }

    public SkillsRegistry getSkillsRegistry() { return skillsRegistry; }
}
