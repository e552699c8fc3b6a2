// Stand-in for Paper's block data: a material, with an age for crops, berries for cave vines and distance/persistence
// for leaves.
package stubs.server;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.CaveVines;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.block.data.type.Leaves;

import java.util.Map;

public class StubBlockData implements BlockData {
    private static final Map<Material, Integer> MAX_AGE = Map.ofEntries(
            Map.entry(Material.WHEAT, 7), Map.entry(Material.CARROTS, 7), Map.entry(Material.POTATOES, 7),
            Map.entry(Material.BEETROOTS, 3), Map.entry(Material.NETHER_WART, 3), Map.entry(Material.COCOA, 2),
            Map.entry(Material.SWEET_BERRY_BUSH, 3), Map.entry(Material.SUGAR_CANE, 15), Map.entry(Material.CACTUS, 15),
            Map.entry(Material.KELP, 25), Map.entry(Material.CAVE_VINES, 25), Map.entry(Material.MELON_STEM, 7),
            Map.entry(Material.PUMPKIN_STEM, 7), Map.entry(Material.BAMBOO, 1));

    private final Material material;

    StubBlockData(Material material) { this.material = material; }

    public static BlockData create(Material m) {
        if (m == Material.CAVE_VINES) return new Vines();
        if (m == Material.CAVE_VINES_PLANT) return new VinesPlant();
        if (MAX_AGE.containsKey(m)) return new Age(m, MAX_AGE.get(m));
        if (m.name().endsWith("_LEAVES")) return new Leaf(m);
        return new StubBlockData(m);
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public StubBlockData clone() {
        try { return (StubBlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public String toString() { return getClass().getSimpleName() + "{" + material + "}"; }

    static class Age extends StubBlockData implements Ageable {
        private final int max;
        private int age;

        Age(Material m, int max) { super(m); this.max = max; }

        @Override public int getAge() { return age; }

        @Override public void setAge(int age) {
            if (age < 0 || age > max) throw new IllegalArgumentException("age " + age + " out of 0.." + max);
            this.age = age;
        }

        @Override public int getMaximumAge() { return max; }
    }

    static final class Vines extends Age implements CaveVines {
        private boolean berries;

        Vines() { super(Material.CAVE_VINES, MAX_AGE.get(Material.CAVE_VINES)); }

        @Override public boolean isBerries() { return berries; }

        @Override public void setBerries(boolean berries) { this.berries = berries; }
    }

    static final class VinesPlant extends StubBlockData implements CaveVinesPlant {
        private boolean berries;

        VinesPlant() { super(Material.CAVE_VINES_PLANT); }

        @Override public boolean isBerries() { return berries; }

        @Override public void setBerries(boolean berries) { this.berries = berries; }
    }

    static final class Leaf extends StubBlockData implements Leaves {
        private boolean persistent;
        /**
         * Starts at 1 here, while Paper's default leaf data has distance 7.
         */
        private int distance = 1;

        Leaf(Material m) { super(m); }

        @Override public boolean isPersistent() { return persistent; }

        @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }

        @Override public int getDistance() { return distance; }

        /**
         * Any value is kept here; Paper rejects a distance outside 1 to 7 with
         * IllegalArgumentException.
         */
        @Override public void setDistance(int distance) { this.distance = distance; }
    }
}
