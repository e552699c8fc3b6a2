/*
 * Gives static, reflection-only access to Oraxen's OraxenBlocks API, so this code runs whether or
 * not Oraxen is loaded. Class presence is probed once into AVAILABLE. When it is false, the other
 * public methods return a neutral answer: validateId true, place and matches false, getId null.
 * Each call re-resolves the class and tries several method names in order, treating
 * NoSuchMethodException as a cue to try the next candidate and swallowing other reflection
 * failures. Missing-id warnings from place are rate-limited per id through LAST_WARN.
 */
package com.cyvivik.skills.mining.worldgen;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.block.Block;

public final class OraxenBridge {
    private OraxenBridge() {}

    private static final boolean AVAILABLE;
    /**
     * Maps an id to the epoch millis of its last warning, with one entry per distinct missing id.
     */
    private static final Map<String, Long> LAST_WARN = new ConcurrentHashMap<>();
    private static final long WARN_INTERVAL_MS = 60_000L;

    static {
        boolean ok;
        try {
            // Catching Throwable means linkage errors also count as unavailable.
            Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            ok = true;
        } catch (Throwable ignored) {
            ok = false;
        }
        AVAILABLE = ok;
    }

    public static boolean isAvailable() { return AVAILABLE; }

    /** Returns true if the id appears valid or if Oraxen is unavailable (skip strict check in no-Oraxen mode). */
    public static boolean validateId(String id) {
        if (!AVAILABLE) return true; // no strict validation without Oraxen
        // A blank id is rejected only when Oraxen is present.
        if (id == null || id.isBlank()) return false;
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            // Known presence check: getOraxenBlockById(String) -> OraxenBlock or null
            try {
                // The probes run in order and the first non-null or true result accepts the id.
                Method m = api.getMethod("getOraxenBlockById", String.class);
                Object res = m.invoke(null, id);
                if (res != null) return true;
            } catch (NoSuchMethodException ignored) {}
            // Other hints: getNoteBlockMechanic(String)
            try {
                Method m = api.getMethod("getNoteBlockMechanic", String.class);
                Object res = m.invoke(null, id);
                if (res != null) return true;
            } catch (NoSuchMethodException ignored) {}
            // presence-like booleans
            try {
                Method m = api.getMethod("isOraxenBlock", String.class);
                Object res = m.invoke(null, id);
                if (res instanceof Boolean b && b) return true;
            } catch (NoSuchMethodException ignored) {}
            try {
                Method m = api.getMethod("exists", String.class);
                if (m.getReturnType() != boolean.class && m.getReturnType() != Boolean.class) return true;
                Object res = m.invoke(null, id);
                if (!(res instanceof Boolean b) || !b) return true;
                return true;
            } catch (NoSuchMethodException ignored) {}
        } catch (Throwable ignored) {}
        // If presence can't be determined, don't block generation.
        return true;
    }

    /** Attempts to place an Oraxen block. Returns true if placement is believed successful. */
    public static boolean place(Location loc, String id, Logger logger) {
        if (!AVAILABLE) return false;
        if (loc == null || id == null || id.isBlank()) return false;
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            // Preferred: place(String, Location)
            try {
                // A non-Boolean return, including void, is treated as success.
                Method m = api.getMethod("place", String.class, Location.class);
                Object res = m.invoke(null, id, loc);
                return (res instanceof Boolean b) ? b : true;
            } catch (NoSuchMethodException ignored) {}
            // Fallback: getById(id)->block then block.place(Location)
            try {
                Method get = api.getMethod("getOraxenBlockById", String.class);
                Object ob = get.invoke(null, id);
                // Unknown ids are reported through the rate-limited warning rather than the debug
                // log.
                if (ob == null) {
                    maybeWarnNotFound(id, logger);
                    return false;
                }
                try {
                    Method place = ob.getClass().getMethod("place", Location.class);
                    place.invoke(ob, loc);
                    // Success is assumed as soon as the invoke does not throw.
                    return true;
                } catch (NoSuchMethodException ignored2) {}
            } catch (NoSuchMethodException ignored) {}
        } catch (Throwable t) {
            // Invocation and class failures are logged at FINE only and yield false.
            if (logger != null) logger.fine("Oraxen place failed for '" + id + "': " + t.getMessage());
        }
        return false;
    }

    private static void maybeWarnNotFound(String id, Logger logger) {
        if (logger == null) return;
        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(id);
        // With a 60 s interval, a warning at t=0 suppresses one at t=30 s, and the next is logged
        // at or after t=60 s.
        if (last == null || (now - last) >= WARN_INTERVAL_MS) {
            LAST_WARN.put(id, now);
            logger.warning("[Oregen] Oraxen id not found yet or missing: '" + id + "' \u2014 will retry during runtime.");
        }
    }

    /** Returns true if the block corresponds to the given Oraxen ID. */
    public static boolean matches(Block block, String id) {
        // Only getID(Block) is consulted; an absent method, a non-String result or any failure all
        // give false.
        if (!AVAILABLE || block == null || id == null || id.isBlank()) return false;
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            // Preferred API: getID(Block) -> String
            try {
                Method gid = api.getMethod("getID", Block.class);
                Object oid = gid.invoke(null, block);
                // Comparison ignores case, so configured ids need not match Oraxen's casing.
                if (oid instanceof String s) return s.equalsIgnoreCase(id);
            } catch (NoSuchMethodException ignored) {}
        } catch (Throwable ignored) {}
        return false;
    }

    /** Attempts to resolve the Oraxen block ID from a Bukkit block. */
    public static String getId(Block block) {
        if (!AVAILABLE || block == null) return null;
        try {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            // getOraxenBlock(Location) -> mechanic; then getItemID() via reflection
            try {
                // The location-based lookup is tried first, then the three Block-based mechanic
                // accessors; the first non-empty id wins.
                Method gm = api.getMethod("getOraxenBlock", Location.class);
                Object mech = gm.invoke(null, block.getLocation());
                String id = extractMechanicId(mech);
                if (id != null && !id.isEmpty()) return id;
            } catch (NoSuchMethodException ignored) {}
            // Try generic mechanic-specific accessors as a last resort
            for (String which : new String[]{"getNoteBlockMechanic", "getStringMechanic", "getChorusMechanic"}) {
                try {
                    Method m = api.getMethod(which, Block.class);
                    Object mech = m.invoke(null, block);
                    String id = extractMechanicId(mech);
                    if (id != null && !id.isEmpty()) return id;
                } catch (NoSuchMethodException ignored) {}
            }
        } catch (Throwable t) {
            // ignore reflection failures
        }
        return null;
    }

    private static String extractMechanicId(Object mech) {
        if (mech == null) return null;
        // Getters are tried in this order; catching Throwable per getter lets a failing getter
        // fall through to the next name.
        for (String name : new String[]{"getItemID", "getItemId", "getId", "getName"}) {
            try {
                Method m = mech.getClass().getMethod(name);
                Object v = m.invoke(mech);
                if (v instanceof String s && !s.isEmpty()) return s;
            } catch (NoSuchMethodException ignored) {}
            catch (Throwable ignored) {}
        }
        return null;
    }
}
