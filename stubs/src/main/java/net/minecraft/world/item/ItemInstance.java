// Stand-in for the game's net.minecraft.world.item.ItemInstance: something that names an item type and count.
package net.minecraft.world.item;

public interface ItemInstance {
    Item getItem();

    int getCount();

    default boolean is(Item item) {
        return getItem() == item;
    }
}
