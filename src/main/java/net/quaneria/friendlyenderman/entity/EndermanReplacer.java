package net.quaneria.friendlyenderman.entity;

import java.util.ArrayList;
import java.util.List;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Replaces vanilla Endermen with ours as they load.
 *
 * About half of them are not replaced but tagged as nitwits instead. Females of either kind
 * may bring babies along.
 */
public final class EndermanReplacer {
    /** 50%: become a nitwit instead. */
    public static final float NITWIT_CHANCE = 0.50F;
    /** Chance that a nitwit is female. */
    public static final float NITWIT_FEMALE_CHANCE = 0.50F;
    /** Chance a female brings babies along. */
    public static final float MOTHER_CHANCE = 0.50F;
    /** Given babies, the chance of one child; TWO_CHILDREN is the chance of two, the rest have three. */
    public static final float ONE_CHILD = 0.50F;
    /**
     * ONE_CHILD plus TWO_CHILDREN is 0.8, so the remaining 20% have three.
     */
    public static final float TWO_CHILDREN = 0.30F;
    /**
     * Chance that a baby is adopted rather than hers, rolled per child.
     */
    public static final float ADOPTED_CHANCE = 0.10F;

    /** Marks the nitwit, and is what spares it from replacement. */
    public static final String NITWIT_TAG = "friendlyenderman.nitwit";

    /**
     * Marks an Enderman that must not bring babies along.
     */
    public static final String NO_BABY_TAG = "friendlyenderman.no_baby";

    /**
     * Loaded Endermen still waiting to be handled on the next tick of their own level.
     */
    private static final List<EnderMan> PENDING = new ArrayList<>();

    private EndermanReplacer() {}

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Exact type check: FEnderman is also an EnderMan but has its own type, so
            // replacements are never queued.
            if (entity.getType() != EntityType.ENDERMAN
                    || !(entity instanceof EnderMan enderman)
                    || enderman.entityTags().contains(NITWIT_TAG)) {
                return;
            }
            PENDING.add(enderman);
        });

        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            if (PENDING.isEmpty()) {
                return;
            }
            // Works on a copy because the loop puts endermen of other levels back into PENDING;
            // looping over PENDING itself would change it during iteration.
            List<EnderMan> waiting = new ArrayList<>(PENDING);
            PENDING.clear();
            for (EnderMan old : waiting) {
                if (old.isRemoved()) {
                    continue;
                }
                if (old.level() != level) {
                    // It belongs to another dimension; it waits for that level's tick.
                    PENDING.add(old);
                    continue;
                }
                // Half become nitwits and stay plain endermen; the rest are converted.
                if (old.getRandom().nextFloat() < NITWIT_CHANCE) {
                    makeNitwit(old);
                    // A female nitwit may bring babies along.
                    if (NitwitData.isFemale(old) && !old.entityTags().contains(NO_BABY_TAG)) {
                        maybeSpawnFamily(level, old, true);
                    }
                } else {
                    replace(level, old);
                }
            }
        });
    }

    /**
     * Tag this Enderman as a nitwit and roll whether it is female.
     */
    public static void makeNitwit(EnderMan enderman) {
        enderman.addTag(NITWIT_TAG);
        NitwitData.setFemale(enderman, enderman.getRandom().nextFloat() < NITWIT_FEMALE_CHANCE);
    }

    /** Sometimes spawns one to three babies with the mother. */
    private static void maybeSpawnFamily(ServerLevel level, EnderMan mother, boolean nitwit) {
        if (level.getRandom().nextFloat() >= MOTHER_CHANCE) {
            return;
        }
        float roll = level.getRandom().nextFloat();
        // A roll of 0.3 gives one child, 0.65 gives two, and 0.85 gives three.
        int children = roll < ONE_CHILD ? 1 : roll < ONE_CHILD + TWO_CHILDREN ? 2 : 3;
        // All the babies share one father.
        EnderMan father = FamilyManager.findOrMakeFather(level, mother);
        for (int i = 0; i < children; i++) {
            spawnBaby(level, mother, nitwit, father);
        }
    }

    /* Babies   */

    /** Spawns one baby at the mother's position. */
    private static void spawnBaby(ServerLevel level, EnderMan mother, boolean nitwit,
                                  @Nullable EnderMan father) {
        FEnderman baby = ModEntities.FENDERMAN.create(level, EntitySpawnReason.NATURAL);
        if (baby == null) {
            return;
        }
        baby.setBabyEnderman(true);
        baby.setNitwit(nitwit);
        baby.setMother(mother.getUUID());
        // The father if there is one, otherwise left blank.
        baby.setFather(father == null ? null : father.getUUID());
        // Rolled separately for each child, so siblings may differ.
        baby.setAdopted(level.getRandom().nextFloat() < ADOPTED_CHANCE);
        baby.snapTo(mother.getX(), mother.getY(), mother.getZ(), mother.getYRot(), 0.0F);
        level.addFreshEntity(baby);
    }

    /**
     * Convert one vanilla Enderman into one of ours, carrying its block and health over by hand.
     */
    private static void replace(ServerLevel level, EnderMan old) {
        // Read from the old entity before it is converted away.
        BlockState carried = old.getCarriedBlock();
        float health = old.getHealth();
        boolean babyAllowed = !old.entityTags().contains(NO_BABY_TAG);

        FEnderman replacement = old.convertTo(
                ModEntities.FENDERMAN,
                ConversionParams.single(old, true, true),
                converted -> {
                    FEnderman r = converted;
                    r.setCarriedBlock(carried);
                    r.setHealth(health);
                });

        // A replaced female may bring babies along.
        if (replacement != null && babyAllowed && replacement.isFemale()) {
            maybeSpawnFamily(level, replacement, false);
        }
    }
}
