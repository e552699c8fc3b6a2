// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
