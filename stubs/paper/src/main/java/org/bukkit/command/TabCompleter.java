// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
