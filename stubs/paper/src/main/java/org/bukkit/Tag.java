// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> MINEABLE_PICKAXE = of("mineable/pickaxe", m -> m.isBlock() && (m.name().endsWith("_ORE") || m == Material.ANCIENT_DEBRIS
            || m.name().endsWith("STONE") || m.name().contains("DEEPSLATE") || m.name().endsWith("ANDESITE") || m.name().endsWith("DIORITE")
            || m.name().endsWith("GRANITE") || m == Material.TUFF || m == Material.CALCITE || m == Material.NETHERRACK || m == Material.BASALT
            || m == Material.OBSIDIAN || m == Material.AMETHYST_BLOCK || m == Material.ICE
            || m == Material.FURNACE || m == Material.BLAST_FURNACE || m == Material.SMOKER || m == Material.SPAWNER)
            && m != Material.BEDROCK);
    Tag<Material> MINEABLE_SHOVEL = of("mineable/shovel", m -> Set.of(Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT,
            Material.GRASS_BLOCK, Material.PODZOL, Material.MYCELIUM, Material.FARMLAND, Material.SAND, Material.RED_SAND, Material.GRAVEL,
            Material.CLAY, Material.MUD, Material.SNOW, Material.SNOW_BLOCK, Material.MUDDY_MANGROVE_ROOTS).contains(m));
    Tag<Material> LOGS = of("logs", m -> m.isBlock() && (m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")
            || m.name().endsWith("_HYPHAE") || (m.name().endsWith("_STEM") && m != Material.MUSHROOM_STEM && !m.name().startsWith("MELON")
            && !m.name().startsWith("PUMPKIN"))));
    Tag<Material> LEAVES = of("leaves", m -> m.name().endsWith("_LEAVES"));

    boolean isTagged(T item);

    Set<T> getValues();

    /**
     * Each tag is built once, when Tag loads, by testing every Material constant against a name
     * rule, where Bukkit asks the server; so MINEABLE_PICKAXE holds STONE and DIAMOND_ORE, and
     * LOGS leaves out MUSHROOM_STEM, MELON_STEM and PUMPKIN_STEM.
     */
    private static Tag<Material> of(String key, Predicate<Material> p) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        Arrays.stream(Material.values()).filter(p).forEach(values::add);
        return new Tag<>() {
            @Override public boolean isTagged(Material item) { return values.contains(item); }

            @Override public Set<Material> getValues() { return values; }

            @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
        };
    }
}
