// Stand-in for the game's net.minecraft.network.syncher.EntityDataSerializers: the synched value
// types the mod uses.
package net.minecraft.network.syncher;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Only four kinds, without codecs, unlike the game's many registered ones.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
