// Stand-in for the game's net.minecraft.world.item.enchantment.EnchantmentHelper: makes enchanted books.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static ItemStack createBook(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.enchant(instance.enchantment(), instance.level());
        return book;
    }
}
