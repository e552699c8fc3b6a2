// Stand-in for the Oraxen plug-in (see README): serves the custom items of plugins/Oraxen/items through its API and
// has a command to give a player a custom item or place a custom block.
package io.th0rgal.oraxen;

import io.th0rgal.oraxen.api.OraxenBlocks;
import io.th0rgal.oraxen.api.OraxenItems;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;

public final class OraxenPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        // The items are read on the first tick, once every plug-in has started, so item files that another plug-in
        // installs while it starts are read too (until then no id is known).
        getServer().getScheduler().runTask(this, () ->
                getLogger().info("Loaded " + OraxenItems.load(new File(getDataFolder(), "items"), getLogger()) + " items"));
        getCommand("oraxen").setExecutor(this::onCommand);
    }

    private boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (args.length >= 3 && args.length <= 4 && args[0].equalsIgnoreCase("give")) {
                Player p = getServer().getPlayer(args[1]);
                ItemStack item = OraxenItems.create(args[2], args.length == 4 ? Integer.parseInt(args[3]) : 1);
                if (p == null || item == null) {
                    sender.sendMessage("Unknown " + (p == null ? "player " + args[1] : "item " + args[2]));
                } else {
                    p.getInventory().addItem(item);
                    sender.sendMessage("Gave " + item.getAmount() + " " + args[2] + " to " + p.getName());
                }
                return true;
            }
            if (args.length == 6 && args[0].equalsIgnoreCase("place")) {
                World w = getServer().getWorld(args[2]);
                Location at = new Location(w, Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
                sender.sendMessage(w != null && OraxenBlocks.place(args[1], at) ? "Placed " + args[1]
                        : "Unknown " + (w == null ? "world " + args[2] : "block " + args[1]));
                return true;
            }
        } catch (NumberFormatException ignored) { }
        sender.sendMessage("Usage: /" + label + " give <player> <id> [amount] | /" + label + " place <id> <world> <x> <y> <z>");
        return true;
    }
}
