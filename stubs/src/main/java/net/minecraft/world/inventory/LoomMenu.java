// Stand-in for the game's net.minecraft.world.inventory.LoomMenu: banner (0), dye (1) and pattern (2) inputs and a
// result slot (3). The anonymous classes come in the game's order, so the result slot is LoomMenu$6.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LoomMenu extends AbstractContainerMenu {
    private Runnable slotUpdateListener = () -> {
    };
    private final Container inputContainer = new SimpleContainer(3) {
        @Override
        public void setChanged() {
            // Nothing fills the result here, unlike the game's loom.
            LoomMenu.this.slotsChanged(this);
            slotUpdateListener.run();
        }
    };
    private final Container outputContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            slotUpdateListener.run();
        }
    };
    private final Slot bannerSlot;
    private final Slot dyeSlot;

    public LoomMenu(int containerId) {
        super(containerId);
        bannerSlot = addSlot(new Slot(inputContainer, 0, 13, 26) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Any non-empty stack fits these three slots; the game's loom takes only a banner,
                // a dye and a pattern item.
                return !stack.isEmpty();
            }
        });
        dyeSlot = addSlot(new Slot(inputContainer, 1, 33, 26) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return !stack.isEmpty();
            }
        });
        addSlot(new Slot(inputContainer, 2, 23, 45) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return !stack.isEmpty();
            }
        });
        addSlot(new Slot(outputContainer, 0, 143, 57) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                bannerSlot.remove(1);
                dyeSlot.remove(1);
                super.onTake(player, stack);
            }
        });
    }
}
