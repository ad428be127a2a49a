// Stand-in for the game's net.minecraft.world.item.Item: an item type with its id, stack size, default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item each block places (filled by BlockItem), for Block.asItem(). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> key;
    private final int maxStackSize;
    private final int maxDamage;
    final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.key = properties.key;
        // Stack size and max damage are fields here rather than DataComponents entries, so
        // components never holds them as it does in the game.
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.components = new HashMap<>(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public String getDescriptionId() {
        // A null key gives "item.unregistered" here, while the game's item cannot be built without
        // an id.
        return key == null ? "item.unregistered" : "item." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** Using this item on a block; the stand-in's host calls this for a player's right click on a block. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return key == null ? "item" : key.identifier().toString();
    }

    public static class Properties {
        ResourceKey<Item> key;
        int maxStackSize = 64;
        int maxDamage;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> key) {
            this.key = key;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
