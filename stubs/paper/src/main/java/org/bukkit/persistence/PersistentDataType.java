// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
