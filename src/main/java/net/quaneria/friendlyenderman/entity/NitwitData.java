/*
 * sex and sleep flags are read and written by casting an EnderMan to this interface, so every
 * EnderMan passed to the helpers must implement it or the cast throws ClassCastException
 */
package net.quaneria.friendlyenderman.entity;

import net.minecraft.world.entity.monster.EnderMan;

//sex and sleep state attached to every Enderman
public interface NitwitData {

    boolean friendlyenderman$isNitwitFemale();

    void friendlyenderman$setNitwitFemale(boolean female);

    boolean friendlyenderman$isNitwitAsleep();

    void friendlyenderman$setNitwitAsleep(boolean asleep);

    static boolean isAsleep(EnderMan enderman) {
        return ((NitwitData) enderman).friendlyenderman$isNitwitAsleep();
    }

    static void setAsleep(EnderMan enderman, boolean asleep) {
        ((NitwitData) enderman).friendlyenderman$setNitwitAsleep(asleep);
    }

    /**
     * raw flag for any EnderMan; FamilyManager.isFemale consults it only for entities that are not
     * FEnderman
     */
    static boolean isFemale(EnderMan enderman) {
        return ((NitwitData) enderman).friendlyenderman$isNitwitFemale();
    }

    static void setFemale(EnderMan enderman, boolean female) {
        ((NitwitData) enderman).friendlyenderman$setNitwitFemale(female);
    }
}
