// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, FISHING_BOBBER, ARROW, ZOMBIE, SKELETON, CREEPER, PIGLIN, HOGLIN, RAVAGER, COW, PIG, SHEEP, CHICKEN,
    RABBIT, HORSE, DONKEY, MULE, LLAMA, GOAT, WOLF, CAT, FOX, BEE, TURTLE, SQUID, COD, SALMON, TROPICAL_FISH,
    PUFFERFISH, AXOLOTL, FROG, VILLAGER, MOOSHROOM, POLAR_BEAR, PANDA, PARROT
}
