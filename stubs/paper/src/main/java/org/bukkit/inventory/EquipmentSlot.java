// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, HEAD, CHEST, LEGS, FEET }
