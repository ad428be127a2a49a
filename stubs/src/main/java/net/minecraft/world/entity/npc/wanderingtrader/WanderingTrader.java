// Stand-in for the game's net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader: leaves
// (is discarded) when its despawn delay runs out.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    public void setDespawnDelay(int delay) {
        this.despawnDelay = delay;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Counts down even during a trade; the game's WanderingTrader pauses its countdown while
        // trading.
        if (despawnDelay > 0 && --despawnDelay == 0) discard();
        super.customServerAiStep(level);
    }
}
