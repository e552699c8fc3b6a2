// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package io.papermc.paper.registry;

import org.bukkit.block.Biome;

public interface RegistryKey<T> {
    RegistryKey<Biome> BIOME = new RegistryKey<>() { };
}
