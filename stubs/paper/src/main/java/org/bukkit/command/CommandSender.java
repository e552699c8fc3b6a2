// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();
}
