// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
