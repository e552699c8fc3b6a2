// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

import java.util.Collections;
import java.util.List;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin owner) {
        super(name, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("§cYou lack the permission " + getPermission() + " for /" + label + ".");
            return true;
        }
        // With no executor set this returns false, whereas in Bukkit the executor defaults to the
        // owning plugin and a false result also sends the usage message.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> r = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return r == null ? Collections.emptyList() : r;
    }
}
