// Stand-in for the game's net.minecraft.advancements.CriteriaTriggers: the trigger instances the game
// fires.
package net.minecraft.advancements;

import net.minecraft.advancements.criterion.BredAnimalsTrigger;
import net.minecraft.advancements.criterion.TameAnimalTrigger;

public final class CriteriaTriggers {
    public static final BredAnimalsTrigger BRED_ANIMALS = new BredAnimalsTrigger();
    public static final TameAnimalTrigger TAME_ANIMAL = new TameAnimalTrigger();

    private CriteriaTriggers() {
    }
}
