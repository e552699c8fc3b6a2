// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

import java.util.HashMap;
import java.util.Map;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A value stored under another type gives null here, where Paper throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v != null ? v : def;
    }

    public void remove(NamespacedKey key) { values.remove(key); }
}
