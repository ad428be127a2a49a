// Stand-in for the game's net.minecraft.world.damagesource.DamageSources: makes the sources the
// mod and the stand-ins need.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource genericKill() {
        return new DamageSource(DamageTypes.GENERIC_KILL);
    }
}
