/*
 * Exposes two EnderMan methods that are not public, the stare check and the teleport to given
 * coordinates. Code elsewhere casts an EnderMan to this interface to call them.
 */
package net.quaneria.friendlyenderman.mixin;

import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for EnderMan's stare check and positional teleport.
 */
@Mixin(EnderMan.class)
public interface EndermanAccessor {

    @Invoker("isBeingStaredBy")
    boolean friendlyenderman$isBeingStaredBy(Player player);

    /**
     * Returns whether the teleport succeeded. It calls teleport(DDD)Z itself, so the hooks that
     * other mixins add to that method run as well.
     */
    @Invoker("teleport")
    boolean friendlyenderman$teleport(double x, double y, double z);

}
