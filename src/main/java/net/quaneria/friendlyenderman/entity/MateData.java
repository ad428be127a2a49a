package net.quaneria.friendlyenderman.entity;

import java.util.UUID;

import net.minecraft.world.entity.monster.EnderMan;

import org.jspecify.annotations.Nullable;

//mate data attached to every Enderman: the partner's UUID, when the partner was
//last seen, and the courtship cooldown

public interface MateData {

    /**
     * null means no mate.
     */
    @Nullable UUID friendlyenderman$getMate();

    void friendlyenderman$setMate(@Nullable UUID mate);

    //last game time the partner was seen alive, -1 if not yet tracked
    long friendlyenderman$getMateSeen();

    void friendlyenderman$setMateSeen(long time);

    //game time until which courtship is on cooldown
    long friendlyenderman$getCourtshipCooldown();

    void friendlyenderman$setCourtshipCooldown(long time);

    static @Nullable UUID getMate(EnderMan enderman) {
        return ((MateData) enderman).friendlyenderman$getMate();
    }

    /**
     * Every change of mate restarts the lost-partner clock, so the next check starts timing
     * afresh.
     */
    static void setMate(EnderMan enderman, @Nullable UUID mate) {
        ((MateData) enderman).friendlyenderman$setMate(mate);
        //reset the lost-partner clock whenever the mate changes
        ((MateData) enderman).friendlyenderman$setMateSeen(-1);
    }

    static long getCourtshipCooldown(EnderMan enderman) {
        return ((MateData) enderman).friendlyenderman$getCourtshipCooldown();
    }

    static void setCourtshipCooldown(EnderMan enderman, long time) {
        ((MateData) enderman).friendlyenderman$setCourtshipCooldown(time);
    }

    static boolean hasMate(EnderMan enderman) {
        return getMate(enderman) != null;
    }

    //link two Endermen as mates of each other
    static void link(EnderMan a, EnderMan b) {
        // Sets both sides, so each Enderman names the other as its mate.
        setMate(a, b.getUUID());
        setMate(b, a.getUUID());
    }
}
