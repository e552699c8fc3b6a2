// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package org.bukkit;

import org.bukkit.plugin.Plugin;

import java.util.Locale;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * No checks are made here, where Bukkit throws IllegalArgumentException for a namespace or key
     * with characters outside its allowed set.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getKey() { return key; }

    public String asString() { return namespace + ":" + key; }

    @Override public String toString() { return asString(); }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.asString().equals(asString()); }

    @Override public int hashCode() { return asString().hashCode(); }
}
