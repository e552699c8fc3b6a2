// Stand-in for Paper's API (called members only): configuration sections with Bukkit's dotted paths, YAML through snakeyaml.
package org.bukkit.configuration.file;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        return new Yaml(d);
    }

    @Override
    public String saveToString() {
        // Only keys and values are written, so a header or comments read from the file are lost,
        // whereas Bukkit writes them back.
        String s = yaml().dump(toPlain());
        return s.equals("{}\n") ? "" : s;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        for (String k : new ArrayList<>(map.keySet())) set(k, null);
        if (root == null) return;
        if (!(root instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a map", null);
        for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** Loads the file; a missing or broken file gives an empty configuration, as Bukkit does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            if (file.exists()) Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
