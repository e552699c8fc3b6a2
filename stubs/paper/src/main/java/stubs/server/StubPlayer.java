// Stand-in for a Paper player: name, op, permissions, game mode, inventory, location and the messages it was sent.
package stubs.server;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubPlayer extends StubEntity.Living implements Player, InventoryHolder {
    private final StubServer server;
    private final String name;
    private final StubInventory.Player inventory = new StubInventory.Player(this);
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Component> actionBars = new CopyOnWriteArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack cursor;
    private boolean op, flying, gliding, onGround = true;

    StubPlayer(StubServer server, String name, Location at) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), at);
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override public void sendMessage(String message) { messages.add(message); }

    @Override public List<String> getMessages() { return messages; }

    @Override public void sendActionBar(Component message) { actionBars.add(message); }

    /** Every action-bar text the player was sent, in order. */
    public List<Component> getActionBars() { return actionBars; }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || server.permissionDefault(permission, op);
    }

    @Override public void addPermission(String permission) { permissions.add(permission); }

    @Override public boolean isOp() { return op; }

    @Override public void setOp(boolean op) { this.op = op; }

    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public ItemStack getItemOnCursor() { return cursor != null ? cursor : new ItemStack(org.bukkit.Material.AIR, 0); }

    @Override public void setItemOnCursor(ItemStack item) { this.cursor = item; }

    @Override public GameMode getGameMode() { return gameMode; }

    @Override public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean flying) { this.flying = flying; }

    @Override public boolean isGliding() { return gliding; }

    @Override public void setGliding(boolean gliding) { this.gliding = gliding; }

    @Override public boolean isOnGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    @Override public void setLocation(Location location) { this.location = location.clone(); }

    @Override public String toString() { return "StubPlayer{" + name + "}"; }
}
