// Stand-in for the game's TameAnimalTrigger: fired when a player tames an animal (called from the
// taming).
package net.minecraft.advancements.criterion;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;

public class TameAnimalTrigger extends SimpleCriterionTrigger {
    public TameAnimalTrigger() {
        super(Identifier.withDefaultNamespace("tame_animal"));
    }

    /**
     * The animal is ignored; the game's trigger tests it.
     */
    public void trigger(ServerPlayer player, Animal animal) {
        grantMatching(player);
    }
}
