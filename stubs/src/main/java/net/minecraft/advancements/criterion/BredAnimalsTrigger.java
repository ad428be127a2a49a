// Stand-in for the game's BredAnimalsTrigger: fired when a player's breeding makes a baby (called from
// the animal's breeding).
package net.minecraft.advancements.criterion;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import org.jspecify.annotations.Nullable;

public class BredAnimalsTrigger extends SimpleCriterionTrigger {
    public BredAnimalsTrigger() {
        super(Identifier.withDefaultNamespace("bred_animals"));
    }

    /**
     * The animals are ignored; the game's trigger tests them.
     */
    public void trigger(ServerPlayer player, Animal parent, Animal partner, @Nullable AgeableMob child) {
        grantMatching(player);
    }
}
