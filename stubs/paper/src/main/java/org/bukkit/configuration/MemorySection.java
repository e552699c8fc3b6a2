// Stand-in for Paper's API (called members only): configuration sections with Bukkit's dotted paths, YAML through snakeyaml.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    protected MemorySection() { this(null, ""); }

    protected MemorySection(MemorySection parent, String name) { this.parent = parent; this.name = name; }

    @Override public String getName() { return name; }

    @Override public ConfigurationSection getParent() { return parent; }

    @Override
    public String getCurrentPath() {
        if (parent == null) return "";
        String p = parent.getCurrentPath();
        return p.isEmpty() ? name : p + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(deep)) out.put(k, get(k));
        return out;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    /**
     * Gives null when the key is absent, whereas Bukkit's single-argument getters first fall back
     * to the root's defaults section, which this stub does not have.
     */
    @Override public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        // A null path returns the default here, while Bukkit rejects it with an
        // IllegalArgumentException.
        if (path == null) return def;
        if (path.isEmpty()) return this;
        // Paths always split on '.', while Bukkit takes the separator from the root
        // configuration's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v != null ? v : def;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored as an ordinary key here, while Bukkit throws an
        // IllegalArgumentException for it.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = createSection(head);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection s = (MemorySection) createSection(path);
            for (Map.Entry<?, ?> e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof MemorySection s) {
            MemorySection copy = (MemorySection) createSection(path);
            for (Map.Entry<String, Object> e : s.map.entrySet()) copy.set(e.getKey(), e.getValue());
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) child = createSection(head);
            return ((MemorySection) child).createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override public long getLong(String path) { return getLong(path, 0L); }

    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override public double getDouble(String path) { return getDouble(path, 0.0); }

    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override public List<?> getList(String path) { return getList(path, null); }

    @Override public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        if (list == null) return new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    /** Plain maps and lists of this section, for writing YAML. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof MemorySection s ? s.toPlain() : v);
        }
        return out;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']" + Collections.unmodifiableMap(map); }
}
