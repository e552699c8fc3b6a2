// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.enchantments;

public enum Enchantment { SILK_TOUCH, FORTUNE, EFFICIENCY, UNBREAKING, LOOTING }
