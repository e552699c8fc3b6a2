// Stand-in for Paper's API (called members only), backed by the in-memory server in stubs.server.
package org.bukkit.event.block;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import java.util.List;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, ItemStack itemInHand, Player player) {
        super(states.get(0).getBlock(), states.get(0), itemInHand, player, EquipmentSlot.HAND);
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() { return states; }
}
