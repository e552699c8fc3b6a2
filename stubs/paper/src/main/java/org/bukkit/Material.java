// Stand-in for Paper's org.bukkit.Material: the materials that the plug-in, its configs and tests name.
package org.bukkit;

public enum Material implements Keyed {
    AIR(1),
    STONE(3),
    DEEPSLATE(3),
    GRANITE(3),
    DIORITE(3),
    ANDESITE(3),
    TUFF(3),
    CALCITE(3),
    NETHERRACK(3),
    BASALT(3),
    OBSIDIAN(3),
    BEDROCK(3),
    DIRT(3),
    COARSE_DIRT(3),
    ROOTED_DIRT(3),
    GRASS_BLOCK(3),
    PODZOL(3),
    MYCELIUM(3),
    FARMLAND(3),
    SAND(3),
    RED_SAND(3),
    GRAVEL(3),
    CLAY(3),
    MUD(3),
    SNOW_BLOCK(3),
    ICE(3),
    COAL_ORE(3),
    IRON_ORE(3),
    COPPER_ORE(3),
    GOLD_ORE(3),
    REDSTONE_ORE(3),
    DIAMOND_ORE(3),
    NETHER_QUARTZ_ORE(3),
    ANCIENT_DEBRIS(3),
    AMETHYST_BLOCK(3),
    FURNACE(3),
    BLAST_FURNACE(3),
    SMOKER(3),
    CRAFTING_TABLE(3),
    SMITHING_TABLE(3),
    CHEST(3),
    BARREL(3),
    SPAWNER(3),
    NOTE_BLOCK(3),
    BROWN_MUSHROOM_BLOCK(3),
    RED_MUSHROOM_BLOCK(3),
    MUSHROOM_STEM(3),
    NETHER_WART_BLOCK(3),
    WARPED_WART_BLOCK(3),
    MANGROVE_ROOTS(3),
    MUDDY_MANGROVE_ROOTS(3),
    MELON(3),
    PUMPKIN(3),
    MOSS_BLOCK(3),
    OAK_LOG(3),
    OAK_PLANKS(3),
    OAK_LEAVES(3),
    SPRUCE_LOG(3),
    BIRCH_LOG(3),
    WATER(1),
    SHORT_GRASS(1),
    DANDELION(1),
    POPPY(1),
    CORNFLOWER(1),
    LILY_OF_THE_VALLEY(1),
    KELP(1),
    SUGAR_CANE(1),
    BAMBOO(1),
    CACTUS(1),
    WHEAT(1),
    CARROTS(1),
    POTATOES(1),
    BEETROOTS(1),
    NETHER_WART(1),
    COCOA(1),
    MELON_STEM(1),
    PUMPKIN_STEM(1),
    SWEET_BERRY_BUSH(1),
    CAVE_VINES(1),
    CAVE_VINES_PLANT(1),
    CAMPFIRE(1),
    SOUL_CAMPFIRE(1),
    SNOW(1),
    BREAD(4),
    BAKED_POTATO(4),
    BEEF(4),
    COOKED_BEEF(4),
    COOKED_PORKCHOP(4),
    CHICKEN(4),
    COOKED_CHICKEN(4),
    RABBIT(4),
    COD(4),
    COOKED_COD(4),
    SALMON(4),
    TROPICAL_FISH(4),
    PUFFERFISH(4),
    ROTTEN_FLESH(4),
    IRON_INGOT(8),
    GOLD_INGOT(8),
    COPPER_INGOT(8),
    NETHERITE_INGOT(8),
    STRING(8),
    EGG(8),
    FISHING_ROD(8),
    BOW(8),
    SADDLE(8),
    NAME_TAG(8),
    NAUTILUS_SHELL(8),
    ENCHANTED_BOOK(8),
    ARROW(8),
    WOODEN_SHOVEL(8),
    STONE_PICKAXE(8),
    IRON_PICKAXE(8),
    IRON_AXE(8),
    IRON_SHOVEL(8),
    IRON_SWORD(8),
    DIAMOND_PICKAXE(8),
    NETHERITE_PICKAXE(8),
    NETHERITE_SWORD(8),
    IRON_HELMET(8),
    IRON_CHESTPLATE(8),
    IRON_LEGGINGS(8),
    IRON_BOOTS(8),
    NETHERITE_CHESTPLATE(8),
    PAPER(8);

    /**
     * Bit 1 makes isBlock true, bit 2 isSolid and bit 4 isEdible, fixed per constant: STONE(3) is
     * a solid block, BREAD(4) an edible non-block, and IRON_INGOT(8) none of the three.
     */
    private final int flags;

    Material(int flags) {
        this.flags = flags;
    }

    public boolean isBlock() { return (flags & 1) != 0; }

    public boolean isSolid() { return (flags & 2) != 0; }

    public boolean isEdible() { return (flags & 4) != 0; }

    public boolean isAir() { return this == AIR; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit throws IllegalArgumentException; the name is
        // only trimmed, so inner spaces do not become underscores as in Bukkit, and "oak log"
        // finds nothing.
        if (name == null) return null;
        String n = name.trim().toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
