// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;

import java.util.Arrays;
import java.util.Iterator;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return new RegistryAccess() { };
    }

    /** Serves the biome registry from the stand-in's Biome enum. */
    @SuppressWarnings("unchecked")
    default <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        if (key != RegistryKey.BIOME) throw new IllegalArgumentException("No registry for " + key);
        return (Registry<T>) new Registry<Biome>() {
            @Override public Biome get(NamespacedKey k) {
                return Arrays.stream(Biome.values()).filter(b -> b.getKey().equals(k)).findFirst().orElse(null);
            }

            @Override public Iterator<Biome> iterator() { return Arrays.asList(Biome.values()).iterator(); }
        };
    }
}
