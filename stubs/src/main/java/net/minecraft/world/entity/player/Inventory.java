// Stand-in for the game's net.minecraft.world.entity.player.Inventory: 36 item slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));

    public Inventory(Player player) {
        this.player = player;
    }

    public List<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /** Puts a copy of the stack into the first free slot; true when it went in. */
    public boolean add(ItemStack stack) {
        // Never merges into matching stacks; the game's Inventory tops up existing stacks before
        // using a free slot.
        int free = getFreeSlot();
        if (stack.isEmpty() || free < 0) return false;
        items.set(free, stack.copy());
        stack.setCount(0);
        return true;
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty() && player.level() instanceof net.minecraft.server.level.ServerLevel level) {
            player.spawnAtLocation(level, stack);
        }
    }
}
