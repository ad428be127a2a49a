// Stand-in for the game's net.minecraft.world.item.trading.MerchantOffer: a trade's cost, result and price adjustment.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack result;
    private int specialPriceDiff;

    public MerchantOffer(ItemStack baseCostA, ItemStack result) {
        this.baseCostA = baseCostA;
        this.result = result;
    }

    public ItemStack getBaseCostA() {
        return baseCostA;
    }

    /**
     * The sum is kept but never read in this stub, whereas the game applies it to the price that
     * getCostA reports.
     */
    public void addToSpecialPriceDiff(int add) {
        specialPriceDiff += add;
    }
}
