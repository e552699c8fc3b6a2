// Stand-in for Paper's entities: mobs (ageable and tameable where the game has them), dropped items and fish hooks.
package stubs.server;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

import java.util.Set;
import java.util.UUID;

public class StubEntity implements org.bukkit.entity.Entity {
    private static final Set<EntityType> TAMEABLE = Set.of(EntityType.WOLF, EntityType.CAT, EntityType.HORSE, EntityType.DONKEY,
            EntityType.MULE, EntityType.LLAMA, EntityType.PARROT);
    private static final Set<EntityType> AGEABLE = Set.of(EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN,
            EntityType.RABBIT, EntityType.GOAT, EntityType.FOX, EntityType.BEE, EntityType.TURTLE, EntityType.VILLAGER, EntityType.MOOSHROOM,
            EntityType.POLAR_BEAR, EntityType.PANDA, EntityType.HOGLIN, EntityType.PIGLIN, EntityType.AXOLOTL, EntityType.FROG);
    private static final Set<EntityType> NOT_LIVING = Set.of(EntityType.ITEM, EntityType.FISHING_BOBBER, EntityType.ARROW);

    private final EntityType type;
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    protected Location location;
    private Component customName;
    private boolean insideVehicle;

    StubEntity(EntityType type, UUID id, Location location) { this.type = type; this.id = id; this.location = location.clone(); }

    /** A new entity of the type: a Tameable or Ageable mob where the game has one, else a plain living entity. */
    public static org.bukkit.entity.Entity create(EntityType type, Location at) {
        // Every Mob implements Tameable, so a cow is an instance of Tameable here, unlike Paper,
        // where only tameable kinds such as wolves are; for such kinds isTamed stays false
        // whatever setTamed is given.
        if (TAMEABLE.contains(type) || AGEABLE.contains(type)) return new Mob(type, at, TAMEABLE.contains(type));
        if (NOT_LIVING.contains(type)) return new StubEntity(type, UUID.randomUUID(), at);
        // Any type outside the three sets, a minecart or boat included, becomes a LivingEntity
        // here, unlike Paper.
        return new Living(type, UUID.randomUUID(), at);
    }

    public static Item item(ItemStack stack, Location at) { return new DroppedItem(stack, at); }

    public static FishHook hook(Location at, boolean openWater) { return new Hook(at, openWater); }

    @Override public EntityType getType() { return type; }

    @Override public UUID getUniqueId() { return id; }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return location.getWorld(); }

    @Override public boolean isInsideVehicle() { return insideVehicle; }

    public void setInsideVehicle(boolean inside) { this.insideVehicle = inside; }

    @Override public Component customName() { return customName; }

    @Override public void customName(Component name) { this.customName = name; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    public static class Living extends StubEntity implements LivingEntity {
        private Player killer;

        Living(EntityType type, UUID id, Location at) { super(type, id, at); }

        @Override public Player getKiller() { return killer; }

        public void setKiller(Player killer) { this.killer = killer; }
    }

    /** An ageable mob, tameable when its kind is. */
    public static final class Mob extends Living implements Tameable {
        private final boolean tameable;
        private boolean adult = true;
        private boolean tamed;

        Mob(EntityType type, Location at, boolean tameable) { super(type, UUID.randomUUID(), at); this.tameable = tameable; }

        @Override public boolean isAdult() { return adult; }

        @Override public void setBaby() { adult = false; }

        @Override public void setAdult() { adult = true; }

        @Override public boolean isTamed() { return tameable && tamed; }

        @Override public void setTamed(boolean tamed) { this.tamed = tamed; }
    }

    static final class DroppedItem extends StubEntity implements Item {
        private final ItemStack stack;

        DroppedItem(ItemStack stack, Location at) { super(EntityType.ITEM, UUID.randomUUID(), at); this.stack = stack; }

        @Override public ItemStack getItemStack() { return stack; }
    }

    /** Public, as the server's hook class is, so callers may look its methods up reflectively. */
    public static final class Hook extends StubEntity implements FishHook {
        private final boolean openWater;

        Hook(Location at, boolean openWater) { super(EntityType.FISHING_BOBBER, UUID.randomUUID(), at); this.openWater = openWater; }

        /**
         * Fixed when the hook is made; Paper works it out from the water around the hook.
         */
        @Override public boolean isInOpenWater() { return openWater; }
    }
}
