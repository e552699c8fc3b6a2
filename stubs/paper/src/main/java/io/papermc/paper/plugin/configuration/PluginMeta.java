// Stand-in for Paper's API (called members only); see stubs/paper/README in the project README.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
