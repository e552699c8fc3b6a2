// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, List<String> aliases) { this.name = name; this.aliases = aliases; }

    public String getName() { return name; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
