/*
 * Exposes the villager's trade-refresh method, so other code can cast a Villager to this interface
 * and call it with a server level.
 */
package net.quaneria.friendlyenderman.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Villager.class)
public interface VillagerTradesInvoker {
    @Invoker("updateTrades")
    void friendlyenderman$updateTrades(ServerLevel level);
}
