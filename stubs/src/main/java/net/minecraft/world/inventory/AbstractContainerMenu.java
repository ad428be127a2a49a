// Stand-in for the game's net.minecraft.world.inventory.AbstractContainerMenu: a menu's slots and the stack the
// player carries; clicking a slot takes its stack and calls the slot's onTake, as the game does.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** A container of this menu changed. */
    public void slotsChanged(Container container) {
    }

    /** PICKUP on a slot with empty hands takes the whole stack; the slot's onTake follows. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Only PICKUP acts and button is ignored, so both buttons take the whole stack; the game's
        // menu also splits, merges and swaps stacks and handles quick moves.
        if (clickType == ClickType.PICKUP && carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
            ItemStack taken = slot.remove(slot.getItem().getCount());
            carried = taken;
            slot.onTake(player, taken);
        } else if (clickType == ClickType.PICKUP && !carried.isEmpty() && !slot.hasItem() && slot.mayPlace(carried)) {
            slot.set(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
