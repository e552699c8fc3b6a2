// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.SkillsRegistry;
import org.bukkit.plugin.java.JavaPlugin;

/** The core plug-in: it serves the skills registry while it is enabled. */
public final class RunestoneCorePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        RunestoneCoreAPI.set(new RunestoneCoreAPI(new SkillsRegistry()));
    }

    @Override
    public void onDisable() {
        RunestoneCoreAPI.set(null);
    }
}
