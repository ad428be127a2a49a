package net.quaneria.friendlyenderman.entity;

import java.util.UUID;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.mixin.EndermanAccessor;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;

import org.jspecify.annotations.Nullable;

//family logic for mated Endermen: who leads whom, bringing partner and children
//along on teleports, hearts between couples and children, the father defending
//his family, naming babies and finding (or spawning) a father

public final class FamilyManager {

    /**
     * Holds only static members and is never instantiated.
     */
    private FamilyManager() {
    }

    //follow distance: start following beyond this
    public static final double FOLLOW_START = 8.0;
    //follow distance: stop following within this
    public static final double FOLLOW_STOP = 4.0;
    //follow distance: teleport to the leader beyond this
    public static final double FOLLOW_TELEPORT = 24.0;
    //a teleporting leader brings partner and children within this distance along
    public static final double BRING_ALONG = 48.0;

    //couples this close may share hearts
    public static final double KISS_RANGE = 2.5;
    //1 in KISS_ODDS chance per check
    public static final int KISS_ODDS = 60;

    //children this close to their father may show hearts
    public static final double CHILD_HEART_RANGE = 4.0;
    //1 in CHILD_HEART_ODDS chance per check
    public static final int CHILD_HEART_ODDS = 40;

    //longest a partner may stay missing before the mate is released
    public static final long PARTNER_LOST_TICKS = 20L * 60 * 60;

    //how far the father looks when defending the family
    public static final double DEFEND_RANGE = 32.0;

    //how far the mother searches for a free male before one is spawned
    public static final double FIND_FATHER_RANGE = 16.0;

    public static void register() {
        // The handler runs at the end of every level tick, but tick() acts only once every 20
        // ticks.
        ServerTickEvents.END_LEVEL_TICK.register(FamilyManager::tick);
        //any non-Enderman hit on a family member may call the father in
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // The attacker is the entity behind the damage, so the shooter of an arrow counts;
            // fights among Endermen never call the father in.
            if (entity instanceof EnderMan hurt && hurt.level() instanceof ServerLevel level
                    && source.getEntity() instanceof LivingEntity attacker
                    && !(attacker instanceof EnderMan)) {
                onFamilyHurt(level, hurt, attacker);
            }
        });
        //a dying Enderman frees its partner
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof EnderMan dead && dead.level() instanceof ServerLevel level) {
                // A partner that is unloaded gives null here, so it keeps its link until
                // checkLostPartners releases it.
                EnderMan mate = partner(level, dead);
                if (mate != null) {
                    // Only the survivor's link is cleared; the dead one's own link is left as it
                    // is.
                    MateData.setMate(mate, null);
                }
            }
        });
    }

    //the partner entity, or null if there is none (or it is not loaded / not alive)
    public static @Nullable EnderMan partner(ServerLevel level, EnderMan enderman) {
        UUID uuid = MateData.getMate(enderman);
        // A mate UUID that does not resolve gives null, the same as having no mate; use
        // MateData.hasMate to tell the two apart.
        return uuid != null && level.getEntity(uuid) instanceof EnderMan mate && mate.isAlive() ? mate : null;
    }

    //sex, whatever the entity is: FEnderman keeps its own, vanilla ones use NitwitData
    public static boolean isFemale(EnderMan enderman) {
        return enderman instanceof FEnderman female ? female.isFemale() : NitwitData.isFemale(enderman);
    }

    private static boolean isTame(EnderMan enderman) {
        return enderman instanceof FEnderman fe && fe.isTame();
    }

    //the partner this Enderman follows, or null: untamed adults only, not while
    //busy with a child; a tame partner always leads, otherwise the female follows
    public static @Nullable EnderMan leaderOf(ServerLevel level, EnderMan enderman) {
        EnderMan mate = partner(level, enderman);
        if (mate == null || isTame(enderman)
                || enderman instanceof FEnderman ef && ef.isBabyEnderman()) {
            return null;
        }
        //out with a child
        if (BabyPlay.parentBusy(enderman.getUUID())) {
            return null;
        }
        // Tameness wins over sex, so a tame female leads her untamed male.
        if (isTame(mate)) {
            return mate;
        }
        // Between two untamed Endermen the female follows, and a male with an untamed partner
        // leads.
        return isFemale(enderman) ? mate : null;
    }

    public static boolean partnerIsTame(ServerLevel level, EnderMan enderman) {
        EnderMan mate = partner(level, enderman);
        return mate != null && isTame(mate);
    }

    //leader teleported: bring a following partner (and its children) and the
    //leader's own children along
    public static void onTeleported(EnderMan leader) {
        if (!(leader.level() instanceof ServerLevel level)) {
            return;
        }
        EnderMan mate = partner(level, leader);
        // Only a mate that actually follows this leader, is within BRING_ALONG and is not courting
        // gets moved; its children then land next to the mate.
        if (mate != null && leaderOf(level, mate) == leader
                && mate.distanceTo(leader) <= BRING_ALONG && !CourtshipManager.isCourting(mate)) {
            landNear(level, mate, leader);
            bringChildren(level, mate.getUUID(), mate);
        }
        // The leader's own children come along whether or not the partner did.
        bringChildren(level, leader.getUUID(), leader);
    }

    //move untamed or follow-mode babies of 'parent' next to 'where'
    private static void bringChildren(ServerLevel level, UUID parent, EnderMan where) {
        for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN, b -> b.isBabyEnderman()
                && b.isAlive() && (parent.equals(b.getMotherId()) || parent.equals(b.getFatherId()))
                && (!b.isTame() || b.getMode() == FEnderman.Mode.FOLLOW) && !b.isLeaving()
                && !BabyPlay.busy(b))) {
            // Babies already within 3 blocks stay where they are; those beyond BRING_ALONG are
            // left behind.
            if (baby.distanceTo(where) > 3.0 && baby.distanceTo(where) <= BRING_ALONG) {
                landNear(level, baby, where);
            }
        }
    }

    //place 'who' at a free random spot next to 'where', otherwise right on top;
    //navigation is stopped so no stale path is kept
    public static void landNear(ServerLevel level, EnderMan who, Entity where) {
        // Ten tries at a random x and z offset between -2 and 2 at the target's height; for
        // example nextDouble 0.75 gives 0.75 * 4 - 2 = +1.0.
        for (int attempt = 0; attempt < 10; attempt++) {
            double x = where.getX() + (level.getRandom().nextDouble() * 4.0 - 2.0);
            double z = where.getZ() + (level.getRandom().nextDouble() * 4.0 - 2.0);
            // The bounding box is tested at the candidate spot before anything moves.
            if (level.noCollision(who, who.getBoundingBox().move(x - who.getX(), where.getY() - who.getY(), z - who.getZ()))) {
                who.getNavigation().stop();
                who.teleportTo(x, where.getY(), z);
                return;
            }
        }
        // All ten tries collided, so land exactly on 'where' even if that spot collides.
        who.getNavigation().stop();
        who.teleportTo(where.getX(), where.getY(), where.getZ());
    }

    private static void tick(ServerLevel level) {
        // Runs once a second (every 20 ticks); because 200 is a multiple of 20, the lost-partner
        // check below lines up with it every 10 seconds.
        if (level.getGameTime() % 20 != 0) {
            return;
        }
        if (level.getGameTime() % 200 == 0) {
            checkLostPartners(level);
        }

        //couples close together share hearts now and then
        for (EnderMan mother : level.getEntities(EntityTypeTest.forClass(EnderMan.class),
                e -> e.isAlive() && isFemale(e) && MateData.hasMate(e))) {
            EnderMan father = partner(level, mother);
            // At 1 in 60 per second, a close and idle couple shares hearts about once a minute on
            // average.
            if (father == null || mother.distanceTo(father) > KISS_RANGE
                    || level.getRandom().nextInt(KISS_ODDS) != 0
                    || mother.getTarget() != null || father.getTarget() != null
                    || CourtshipManager.isCourting(mother) || CourtshipManager.isCourting(father)) {
                continue;
            }
            mother.getLookControl().setLookAt(father, 90.0F, 90.0F);
            father.getLookControl().setLookAt(mother, 90.0F, 90.0F);
            hearts(level, mother, 3);
            hearts(level, father, 3);
        }

        //babies show their father some love now and then
        for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN,
                b -> b.isAlive() && b.isBabyEnderman() && b.getFatherId() != null)) {
            // The chance roll comes first, so the father is looked up only on a hit (1 in 40 per
            // second).
            if (level.getRandom().nextInt(CHILD_HEART_ODDS) != 0
                    || !(level.getEntity(baby.getFatherId()) instanceof EnderMan father)
                    || !father.isAlive() || father.distanceTo(baby) > CHILD_HEART_RANGE) {
                continue;
            }
            baby.getLookControl().setLookAt(father);
            hearts(level, father, 2);
            hearts(level, baby, 1);
        }
    }

    //release mates whose partner has been missing for longer than PARTNER_LOST_TICKS
    private static void checkLostPartners(ServerLevel level) {
        long now = level.getGameTime();
        for (EnderMan e : level.getEntities(EntityTypeTest.forClass(EnderMan.class),
                e -> e.isAlive() && MateData.hasMate(e))) {
            // The cast holds for any Enderman because MateData is attached to every Enderman.
            MateData data = (MateData) e;
            //a partner that is found (or a clock that has not started yet) refreshes
            //the last-seen time; only a missing partner counts toward the limit
            if (partner(level, e) != null || data.friendlyenderman$getMateSeen() < 0) {
                data.friendlyenderman$setMateSeen(now);
            } else if (now - data.friendlyenderman$getMateSeen() > PARTNER_LOST_TICKS) {
                // setMate also resets the clock to -1.
                MateData.setMate(e, null);
            }
        }
    }

    private static void hearts(ServerLevel level, LivingEntity who, int count) {
        // Hearts appear 0.3 above the top of the bounding box, spread 0.3/0.2/0.3, with zero
        // speed.
        level.sendParticles(ParticleTypes.HEART,
                who.getX(), who.getY() + who.getBbHeight() + 0.3, who.getZ(),
                count, 0.3, 0.2, 0.3, 0.0);
    }

    //a baby or a mated female was hurt: the father, if near, goes after the attacker
    private static void onFamilyHurt(ServerLevel level, EnderMan hurt, LivingEntity attacker) {
        //creative and spectator players are ignored
        if (attacker instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        EnderMan father;
        // A hurt baby calls the father named by its own father id, even if he is not the mother's
        // current mate.
        if (hurt instanceof FEnderman baby && baby.isBabyEnderman()) {
            UUID fatherId = baby.getFatherId();
            // A father that is not loaded cannot help.
            if (fatherId == null || !(level.getEntity(fatherId) instanceof EnderMan loadedFather)) {
                return;
            }
            father = loadedFather;
            if (baby.isTame() && baby.isOwnedBy(attacker)) {
                //the baby's own owner hurt it
                return;
            }
        } else if (isFemale(hurt) && partner(level, hurt) instanceof EnderMan mate && !isFemale(mate)) {
            father = mate;
            if (hurt instanceof FEnderman mother && mother.isOwnedBy(attacker)) {
                //the mother's own owner hurt her
                return;
            }
        } else {
            return;
        }

        // The father must be alive and within DEFEND_RANGE of the one who was hurt.
        if (!father.isAlive() || father.distanceTo(hurt) > DEFEND_RANGE) {
            return;
        }
        //a baby father, or one owned by the attacker, does not fight back
        if (father instanceof FEnderman ownedFather && (ownedFather.isBabyEnderman() || ownedFather.isOwnedBy(attacker))) {
            return;
        }
        // An FEnderman handles its own defence; a vanilla one just takes the attacker as its
        // target.
        if (father instanceof FEnderman defender) {
            defender.defendFamily(attacker);
        } else {
            father.setTarget(attacker);
        }
        //players also get persistent anger
        if (attacker instanceof Player) {
            father.setPersistentAngerTarget(EntityReference.of(attacker));
            father.startPersistentAngerTimer();
        }
    }

    //a baby takes the name of a named parent plus " Jr.", the father's first
    public static void nameBaby(FEnderman baby, @Nullable EnderMan mother, @Nullable EnderMan father) {
        // The father's name wins over the mother's; if neither parent is named, the baby stays
        // unnamed.
        EnderMan named = father != null && father.hasCustomName() ? father
                : mother != null && mother.hasCustomName() ? mother : null;
        if (named != null && named.getCustomName() != null) {
            baby.setCustomName(Component.literal(
                    named.getCustomName().getString() + " Jr."));
        }
    }

    //the mother's existing partner, else the nearest free male in range, else a
    //freshly spawned one; the pair gets linked. Returns null only if spawning failed
    public static @Nullable EnderMan findOrMakeFather(ServerLevel level, EnderMan mother) {
        EnderMan existing = partner(level, mother);
        if (existing != null) {
            return existing;
        }
        //vanilla mothers take vanilla (nitwit) males, FEnderman mothers FEnderman males
        boolean vanilla = !(mother instanceof FEnderman);
        EnderMan best = null;
        // The box is a cube, so the corners reach past FIND_FATHER_RANGE blocks.
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                mother.getBoundingBox().inflate(FIND_FATHER_RANGE),
                e -> e != mother && e.isAlive() && isFreeMale(e, vanilla))) {
            // Compared by squared distance; on a tie the first one found is kept.
            if (best == null || e.distanceToSqr(mother) < best.distanceToSqr(mother)) {
                best = e;
            }
        }
        if (best == null) {
            // When no free male is near, one is spawned 2 to 4 blocks away.
            best = spawnMale(level, mother, 2.0, 4.0);
        }
        if (best != null) {
            // Linking sets both sides and resets both lost-partner clocks.
            MateData.link(mother, best);
        }
        return best;
    }

    //an unmated male: for 'vanilla' a tagged vanilla nitwit, otherwise an adult,
    //untamed, non-nitwit FEnderman that is not leaving
    public static boolean isFreeMale(EnderMan e, boolean vanilla) {
        // An Enderman that is mated or female is never a free male.
        if (MateData.hasMate(e) || isFemale(e)) {
            return false;
        }
        if (e instanceof FEnderman f) {
            return !vanilla && !f.isNitwit() && !f.isBabyEnderman() && !f.isTame() && !f.isLeaving();
        }
        // A vanilla male counts only if he carries the tag that spawnMale adds.
        return vanilla && e.entityTags().contains("friendlyenderman.nitwit");
    }

    //spawn a male of the female's kind near her (still to be linked by the caller);
    //returns null if the entity could not be created
    public static @Nullable EnderMan spawnMale(ServerLevel level, EnderMan female, double minDist,
            double maxDist) {
        EnderMan male;
        if (!(female instanceof FEnderman)) {
            male = EntityType.ENDERMAN.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (male == null) {
                return null;
            }
            // This tag is what lets isFreeMale accept him for a vanilla mother later.
            male.addTag("friendlyenderman.nitwit");
            NitwitData.setFemale(male, false);
        } else {
            FEnderman fenderMale = ModEntities.FENDERMAN.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (fenderMale == null) {
                return null;
            }
            fenderMale.setFemale(false);
            male = fenderMale;
        }
        // He is placed on the female first, so he has a position even if every teleport fails.
        male.snapTo(female.getX(), female.getY(), female.getZ(),
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(male);
        //then teleport him a short way off
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            // Distance is drawn from minDist to maxDist; for example 2 + 0.5 * (4 - 2) = 3 blocks,
            // aimed 2 blocks above her feet.
            double dist = minDist + level.getRandom().nextDouble() * (maxDist - minDist);
            if (((EndermanAccessor) male).friendlyenderman$teleport(
                    female.getX() + Math.cos(angle) * dist, female.getY() + 2.0, female.getZ() + Math.sin(angle) * dist)) {
                break;
            }
        }
        return male;
    }
}
