/*
 * Chooses a Y coordinate for ore placement from a configured distribution: uniform, biased toward
 * a peak (TRIANGLE), a clamped Gaussian centred in the range, or weighted bands (CURVE).
 * fromConfig reads mode, min-y, max-y, peak-y and, for CURVE, the curve.bands list. sampleY clips
 * that range to the world's height limits and dispatches to the per-mode helper. All randomness
 * comes from the caller's Random, so a seeded generator repeats its results.
 */
package com.cyvivik.skills.mining.worldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.configuration.ConfigurationSection;

public final class HeightSampler {
    public enum Mode { UNIFORM, TRIANGLE, GAUSSIAN, CURVE }

    public final Mode mode;
    public final int minY;     // global min for mode (uniform/triangle/gaussian) or region default for CURVE
    public final int maxY;
    public final int peakY;    // triangle peak
    /**
     * Empty, never null, for every mode but CURVE.
     */
    public final List<Band> bands; // only for CURVE

    public static final class Band {
        public final int minY;
        public final int maxY;
        public final int weight; // relative
        public Band(int minY, int maxY, int weight) {
            // Swapped bounds are reordered and a negative weight becomes 0, which removes the band
            // from selection.
            this.minY = Math.min(minY, maxY);
            this.maxY = Math.max(minY, maxY);
            this.weight = Math.max(0, weight);
        }
    }

    private HeightSampler(Mode mode, int minY, int maxY, int peakY) {
        this(mode, minY, maxY, peakY, Collections.emptyList());
    }
    private HeightSampler(Mode mode, int minY, int maxY, int peakY, List<Band> bands) {
        this.mode = mode;
        // Peak is stored as given and only clamped into the clipped range at sampling time.
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        this.peakY = peakY;
        this.bands = bands != null ? bands : Collections.emptyList();
    }

    public static HeightSampler fromConfig(ConfigurationSection sec) {
        if (sec == null) {
            // No section means UNIFORM over -64..64.
            return new HeightSampler(Mode.UNIFORM, -64, 64, 0);
        }
        String modeStr = String.valueOf(sec.getString("mode", "UNIFORM")).toUpperCase(Locale.ROOT);
        // Mode.valueOf throws IllegalArgumentException for an unrecognised mode string; there is
        // no fallback.
        Mode mode = Mode.valueOf(modeStr);
        int min = sec.getInt("min-y", -64);
        int max = sec.getInt("max-y", 64);
        // Default peak is the truncated midpoint, e.g. -64 and 64 give 0, -63 and 0 give -31.
        int peak = sec.getInt("peak-y", (min + max) / 2);
        if (mode == Mode.CURVE) {
            List<Band> bands = parseBands(sec.getConfigurationSection("curve"));
            return new HeightSampler(mode, min, max, peak, bands);
        }
        return new HeightSampler(mode, min, max, peak);
    }

    public int sampleY(Random rng, int worldMinY, int worldMaxY) {
        int min = Math.max(this.minY, worldMinY);
        // worldMaxY is treated as exclusive: a -64..320 world with a -100..400 sampler yields
        // -64..319.
        int max = Math.min(this.maxY, worldMaxY - 1);
        // A collapsed or inverted range returns min without drawing from rng.
        if (max <= min) return min;
        return switch (mode) {
            // nextInt bound is max-min+1 so both ends are inclusive.
            case UNIFORM -> min + rng.nextInt(max - min + 1);
            case TRIANGLE -> triangle(rng, min, max, clamp(peakY, min, max));
            case GAUSSIAN -> gaussianClamp(rng, min, max);
            case CURVE -> curve(rng, min, max, bands);
        };
    }

    private static List<Band> parseBands(ConfigurationSection curve) {
        if (curve == null) return Collections.emptyList();
    List<Band> out = new ArrayList<>();
    List<?> bands = curve.getList("bands");
    // Non-map entries are skipped; missing or non-numeric keys default to -64, 64 and weight 1.
    if (bands != null) for (Object o : bands) {
            if (o instanceof Map<?, ?> map) {
        Object a = map.get("min-y");
        Object b = map.get("max-y");
        Object w = map.get("weight");
        int min = (a instanceof Number n) ? n.intValue() : -64;
        int max = (b instanceof Number n) ? n.intValue() : 64;
        int weight = (w instanceof Number n) ? Math.max(0, n.intValue()) : 1;
        out.add(new Band(min, max, weight));
            }
        }
        return out;
    }

    /**
     * Weighted band pick: bands A(-64..0, weight 3) and B(0..64, weight 1) over -64..63 give total
     * 4, so pick 0–2 selects A and pick 3 selects B. y is then uniform within the chosen band
     * clipped to the range.
     */
    private static int curve(Random rng, int min, int max, List<Band> bands) {
        if (bands == null || bands.isEmpty()) return min + rng.nextInt(max - min + 1);
        // Only bands that overlap [min,max] share the weight
        int total = 0;
        for (Band b : bands) if (b.maxY >= min && b.minY <= max) total += Math.max(0, b.weight);
        if (total <= 0) return min + rng.nextInt(max - min + 1);
        int pick = rng.nextInt(total);
        // Because pick < total, the loop always breaks on an overlapping band; bands.get(0) is
        // only an initial value.
        int acc = 0; Band chosen = bands.get(0);
        for (Band b : bands) { if (b.maxY < min || b.minY > max) continue; acc += Math.max(0, b.weight); if (pick < acc) { chosen = b; break; } }
        // sample y within band clipped to [min,max]
        int bmin = clamp(Math.max(min, chosen.minY), min, max);
        int bmax = clamp(Math.min(max, chosen.maxY), min, max);
        if (bmax < bmin) { int t = bmin; bmin = bmax; bmax = t; }
        return bmin + rng.nextInt(bmax - bmin + 1);
    }

    private static int triangle(Random rng, int min, int max, int peak) {
        if (max - min <= 0) return min;
        // Sample two uniforms and keep the one closer to the peak
        double a = min + rng.nextInt(max - min + 1);
        double b = min + rng.nextInt(max - min + 1);
        // Bias toward peak: if closer to peak, accept
        double da = Math.abs(a - peak), db = Math.abs(b - peak);
        return (da <= db) ? (int)a : (int)b;
    }

    private static int gaussianClamp(Random rng, int min, int max) {
        double mean = (min + max) / 2.0;
        // std is a sixth of the span so ±3σ covers the range, e.g. 0..60 gives mean 30 and std 10;
        // the rare tails are clamped to the ends.
        double std = (max - min) / 6.0; // ~99% within range
        // Box–Muller
        double u1 = Math.max(1e-12, rng.nextDouble());
        double u2 = rng.nextDouble();
        double z0 = Math.sqrt(-2.0 * Math.log(u1)) * Math.cos(2.0 * Math.PI * u2);
        int y = (int) Math.round(mean + z0 * std);
        return clamp(y, min, max);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
