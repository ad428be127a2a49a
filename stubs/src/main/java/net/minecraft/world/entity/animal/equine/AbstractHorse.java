// Stand-in for the game's net.minecraft.world.entity.animal.equine.AbstractHorse: a rideable
// animal whose rider controls it; handleStartJump is where a rider's jump starts; taming it fires the
// tame-animal trigger.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * Unlike the game, the first player passenger controls it even without a saddle, and taming
 * records no owner.
 */
public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    private boolean tame;

    /** The rider broke it in. */
    public void tameWithName(Player player) {
        this.tame = true;
        if (player instanceof ServerPlayer sp) CriteriaTriggers.TAME_ANIMAL.trigger(sp, this);
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player player ? player : null;
    }

    /** The rider pressed jump with the given power; the stand-in horse itself does not leap. */
    public void handleStartJump(int power) {
    }
}
