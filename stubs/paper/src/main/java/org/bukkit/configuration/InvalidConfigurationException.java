// Stand-in for Paper's API (called members only): configuration sections with Bukkit's dotted paths, YAML through snakeyaml.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
