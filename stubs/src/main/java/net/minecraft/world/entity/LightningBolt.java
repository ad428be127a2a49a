// Stand-in for the game's net.minecraft.world.entity.LightningBolt: a bolt that strikes on its first tick (the
// lightning-strike game event), lives for a few ticks, then is discarded.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public void tick() {
        super.tick();
        if (life == 2 && !level().isClientSide()) {
            level().gameEvent(net.minecraft.world.level.gameevent.GameEvent.LIGHTNING_STRIKE, position(),
                    net.minecraft.world.level.gameevent.GameEvent.Context.of(this));
        }
        // This bolt sets no fire, strikes no entities and never flashes again, unlike the game's.
        if (--life < 0 && !level().isClientSide()) discard();
    }
}
