// Stand-in for the game's net.minecraft.world.entity.animal.Animal: an animal a player fed into love mode; two
// such animals breed a baby of their type, and the player who fed them gets the bred-animals trigger.
package net.minecraft.world.entity.animal;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * Love here is only the feeding player, with no timer. Breeding copies the type instead of calling
 * getBreedOffspring and gives the parents no cooldown or experience drop, unlike the game.
 */
public abstract class Animal extends AgeableMob {
    private @Nullable ServerPlayer loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Fed by a player: ready to breed. */
    public void setInLove(@Nullable Player player) {
        this.loveCause = player instanceof ServerPlayer sp ? sp : null;
    }

    /** The breed goal's end: a baby of this type appears and the player who fed them is told. */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        if (!(getType().create(level, EntitySpawnReason.BREEDING) instanceof AgeableMob child)) return;
        child.setAge(-24000);
        child.setPos(getX(), getY(), getZ());
        level.addFreshEntity(child);
        ServerPlayer player = loveCause != null ? loveCause : partner.loveCause;
        loveCause = null;
        partner.loveCause = null;
        if (player != null) CriteriaTriggers.BRED_ANIMALS.trigger(player, this, partner, child);
    }
}
