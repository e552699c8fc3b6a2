// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
