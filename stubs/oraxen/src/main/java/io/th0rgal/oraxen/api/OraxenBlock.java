// Stand-in for Oraxen's custom block (called members only); see README.
package io.th0rgal.oraxen.api;

/** A kind of custom block: the custom item it is placed from. */
public final class OraxenBlock {
    private final String itemID;

    OraxenBlock(String itemID) { this.itemID = itemID; }

    public String getItemID() { return itemID; }
}
