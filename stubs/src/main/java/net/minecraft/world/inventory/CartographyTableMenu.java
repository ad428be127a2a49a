// Stand-in for the game's net.minecraft.world.inventory.CartographyTableMenu: map (0) and additional (1) inputs and a
// result slot (2). The anonymous classes come in the game's order, so the result slot is CartographyTableMenu$5.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CartographyTableMenu extends AbstractContainerMenu {
    private Runnable slotUpdateListener = () -> {
    };
    public final Container container = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            // No result is ever built from the inputs here, unlike the game's table.
            CartographyTableMenu.this.slotsChanged(this);
            slotUpdateListener.run();
        }
    };
    private final Container resultContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            slotUpdateListener.run();
        }
    };

    public CartographyTableMenu(int containerId) {
        super(containerId);
        addSlot(new Slot(container, 0, 15, 15) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.FILLED_MAP);
            }
        });
        addSlot(new Slot(container, 1, 15, 52) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only an empty map fits; the game's slot also takes paper and glass panes.
                return stack.is(Items.MAP);
            }
        });
        addSlot(new Slot(resultContainer, 0, 145, 39) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                CartographyTableMenu.this.slots.get(0).remove(1);
                CartographyTableMenu.this.slots.get(1).remove(1);
                super.onTake(player, stack);
            }
        });
    }
}
