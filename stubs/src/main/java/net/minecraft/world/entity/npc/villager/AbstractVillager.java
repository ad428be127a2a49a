// Stand-in for the game's net.minecraft.world.entity.npc.villager.AbstractVillager: a trader with
// its offers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    protected MerchantOffers offers = new MerchantOffers();

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    /**
     * Empty here; in the game it is abstract and each trader fills its own offers.
     */
    protected void updateTrades(ServerLevel level) {
    }
}
