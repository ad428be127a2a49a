package net.quaneria.friendlyenderman.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.mixin.EndermanAccessor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wild endermen near players pair up, court for a while and then have a baby.
 *
 * Players who were near when the courtship began and kept looking at the pair until the
 * birth earn an advancement.
 */
public final class CourtshipManager {
    /** How often the proximity pass scans for pairs. */
    public static final int CHECK_EVERY_TICKS = 6000;
    /** When a courtship may begin, the chance is one in this many. */
    public static final int START_ODDS = 20;
    /**
     * Range around players in which courtships start, and within which watchers must stay.
     */
    public static final double PLAYER_RANGE = 32;
    /** How far a female looks for a free male. */
    public static final double PARTNER_RANGE = 16;
    /**
     * If a player comes this close while they are courting, the courtship breaks and the
     * male turns on the intruder.
     */
    public static final double TOO_CLOSE = 8;

    /** How long the dance lasts once begun, ≈3 minutes. */
    public static final int DURATION_TICKS = 3600;
    /** How long both must wait before courting again. */
    public static final int COOLDOWN_TICKS = 48000;
    /** A watcher who has not looked at the pair for this long stops counting as a watcher. */
    public static final int LOOK_AWAY_TICKS = 300;

    /** Stand this far apart. */
    public static final double STAND_APART = 1.2;
    /** Chance a birth is twins, so 10%. */
    public static final float TWINS_CHANCE = 0.10F;
    /** Maximum children one mother can have. */
    public static final int MAX_CHILDREN = 3;

    /** Awarded to players who kept watching until the baby is born. */
    public static final Identifier ADVANCEMENT =
            Identifier.fromNamespaceAndPath("friendlyenderman", "caught_in_the_wild");

    /**
     * All courtships in every dimension share this one list; each entry keeps its own level, and a
     * level's tick only touches its own entries.
     */
    private static final List<Courtship> ACTIVE = new ArrayList<>();

    /** One courtship. Each watcher remembers when they last looked at it. */
    private static final class Courtship {
        final ServerLevel level;
        final EnderMan female;
        final EnderMan male;
        int ticks;
        boolean standing;
        /**
         * Player UUID mapped to the game time that player last looked at either courter.
         */
        final Map<UUID, Long> watchers = new HashMap<>();

        Courtship(ServerLevel level, EnderMan female, EnderMan male) {
            this.level = level;
            this.female = female;
            this.male = male;
        }
    }

    private CourtshipManager() {}

    public static void register() {
        // END_LEVEL_TICK fires once per level per server tick, so tick runs separately for each
        // dimension.
        ServerTickEvents.END_LEVEL_TICK.register(CourtshipManager::tick);
    }

    /** True while this one is courting. */
    public static boolean isCourting(EnderMan enderman) {
        for (Courtship c : ACTIVE) {
            if (c.female == enderman || c.male == enderman) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the pair stands together in the dance.
     */
    public static boolean isFrozen(EnderMan enderman) {
        for (Courtship c : ACTIVE) {
            if (c.standing && (c.female == enderman || c.male == enderman)) {
                return true;
            }
        }
        return false;
    }

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Runs only on ticks where the level's game time is an exact multiple, e.g. 6000, 12000,
        // 18000: every five minutes at 20 ticks per second.
        if (now % CHECK_EVERY_TICKS == 0L) {
            tryStart(level, now);
        }
        // update returning false drops the entry; courtships of other levels are skipped by the
        // level check and kept.
        ACTIVE.removeIf(c -> c.level == level && !update(c, now));
    }

    /*  Finding them   */

    private static void tryStart(ServerLevel level, long now) {
        // A female near two players is found once per player; this set keeps her to a single roll
        // per pass.
        Set<UUID> rolled = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            for (EnderMan female : level.getEntitiesOfClass(EnderMan.class,
                    player.getBoundingBox().inflate(PLAYER_RANGE),
                    e -> isFemale(e) && canStart(level, e, now))) {
                if (!rolled.add(female.getUUID())) {
                    continue;
                }
                // Roll once per female; her traits may change the odds.
                if (level.getRandom().nextInt(Traits.courtshipOdds(female, START_ODDS)) != 0) {
                    continue;
                }
                EnderMan male;
                // A mated female courts only her existing mate; if he cannot come, there is no
                // courtship and no other male is tried.
                if (MateData.hasMate(female)) {
                    male = partnerFor(level, female, now);
                } else {
                    male = findPartner(level, female, now);
                    if (male == null) {
                        // Spawning may fail, and then no courtship starts.
                        male = teleportInMale(level, female);
                    }
                }
                if (male != null) {
                    // start adds to ACTIVE at once, so canStart's isCourting check keeps this male
                    // from being chosen by another female later in the same pass.
                    start(level, female, male, now);
                }
            }
        }
    }

    private static @Nullable EnderMan findPartner(ServerLevel level, EnderMan female, long now) {
        // Males must be of her kind: plain tagged endermen pair with plain ones, FEnderman with
        // FEnderman.
        boolean vanilla = isVanilla(female);
        EnderMan best = null;
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                female.getBoundingBox().inflate(PARTNER_RANGE),
                e -> e != female && !isFemale(e) && isVanilla(e) == vanilla
                        && !MateData.hasMate(e) && canStart(level, e, now))) {
            if (best == null || e.distanceToSqr(female) < best.distanceToSqr(female)) {
                best = e;
            }
        }
        return best;
    }

    /**
     * The female's existing mate, if he is free to court and within 128 blocks of her.
     */
    private static @Nullable EnderMan partnerFor(ServerLevel level, EnderMan female, long now) {
        EnderMan mate = FamilyManager.partner(level, female);
        // An absent, busy or distant mate returns null, which leaves the female without a
        // courtship this pass.
        if (mate == null || !canStart(level, mate, now) || mate.distanceTo(female) > 128) {
            return null;
        }
        // Pull him in only when he is farther than sixteen blocks; closer, he walks over.
        if (mate.distanceTo(female) > 16) {
            FamilyManager.landNear(level, mate, female);
        }
        return mate;
    }

    /**
     * No compatible male is around, so one arrives near her.
     */
    private static @Nullable EnderMan teleportInMale(ServerLevel level, EnderMan female) {
        return FamilyManager.spawnMale(level, female, 6, 10);
    }

    /*
     *   Courting
     *
     * The two walk up to each other and stand together. A player coming too close, staring at
     * them, hurting them or taming one ends the dance.
     */

    private static void start(ServerLevel level, EnderMan female, EnderMan male, long now) {
        Courtship c = new Courtship(level, female, male);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()
                    && player.distanceTo(female) <= PLAYER_RANGE) {
                // Only players near her at the start can earn the advancement; anyone arriving
                // later is never added. Starting at now gives each of them the full look-away
                // allowance.
                c.watchers.put(player.getUUID(), now);
            }
        }
        ACTIVE.add(c);
    }

    private static boolean canStart(ServerLevel level, EnderMan e, long now) {
        // The cooldown holds an absolute game time, so courting resumes once now reaches it.
        if (!e.isAlive() || e.getTarget() != null || isCourting(e)
                || now < MateData.getCourtshipCooldown(e)) {
            return false;
        }
        if (e instanceof FEnderman f) {
            if (f.isBabyEnderman()
                    || f.isTame()
                    || f.isNitwit()
                    || f.isLeaving()
                    || f.isCaptive()) {
                return false;
            }
        } else if (!e.entityTags().contains(EndermanReplacer.NITWIT_TAG)) {
            return false;
        }
        // The child limit applies to mothers only; a male may court whatever his number of
        // children.
        return !isFemale(e) || childrenOf(level, e) < MAX_CHILDREN;
    }

    private static boolean isVanilla(EnderMan e) {
        return !(e instanceof FEnderman);
    }

    private static boolean isFemale(EnderMan e) {
        return e instanceof FEnderman f ? f.isFemale() : NitwitData.isFemale(e);
    }

    private static int childrenOf(ServerLevel level, EnderMan mother) {
        UUID id = mother.getUUID();
        // Counts only living babies in this level; children who grew up or are in another
        // dimension free a slot.
        return level.getEntities(ModEntities.FENDERMAN,
                (FEnderman b) -> b.isBabyEnderman() && b.isAlive() && id.equals(b.getMotherId())).size();
    }

    /**
     * Keep the dance going. Returns false when it ended, and the caller discards it.
     */
    private static boolean update(Courtship c, long now) {
        EnderMan f = c.female;
        EnderMan m = c.male;
        if (!f.isAlive() || !m.isAlive() || f.isRemoved() || m.isRemoved()
                || f.level() != c.level || m.level() != c.level
                || f.distanceTo(m) > PLAYER_RANGE) {
            return false;
        }

        // Being hurt or having a target breaks it.
        if (f.hurtTime > 0 || m.hurtTime > 0 || f.getTarget() != null || m.getTarget() != null) {
            return false;
        }
        // Tamed or leaving? There is no dance.
        if ((f instanceof FEnderman ff && (ff.isTame() || ff.isLeaving()))
                || (m instanceof FEnderman fm && fm.isTame())) {
            return false;
        }
        // A player too close. The male turns on that stranger.
        ServerPlayer intruder = closestPlayer(c.level, f, m, TOO_CLOSE);
        if (intruder != null) {
            // Only the male turns on the intruder; the female stays unaggressive.
            for (EnderMan e : new EnderMan[] {m}) {
                e.setTarget(intruder);
                e.setPersistentAngerTarget(EntityReference.of(intruder));
                e.startPersistentAngerTimer();
            }
            return false;
        }

        // Once standing, they stay standing. They begin when within 1.5 blocks of each other, or
        // after 600 updates (30 s) of approaching, whichever comes first.
        if (c.standing || f.distanceTo(m) <= 1.5 || c.ticks >= 600) {
            // Close enough, so stand and settle. After giving 30s to approach.
            if (!c.standing) {
                c.standing = true;
                f.getNavigation().stop();
                m.getNavigation().stop();
            }
            // The 1.2 placement falls inside the 1.0 to 1.7 band, so after one successful
            // placement this does not run again every tick.
            if (f.distanceTo(m) < 1.0 || f.distanceTo(m) > 1.7) {
                spaceApart(c.level, f, m);
            }
            // A player staring at either of them ends it.
            // They turn on the starer together.
            ServerPlayer starer = starer(c.level, f, m);
            if (starer != null) {
                c.standing = false;
                for (EnderMan e : new EnderMan[] {f, m}) {
                    e.setTarget(starer);
                    e.setPersistentAngerTarget(EntityReference.of(starer));
                    e.startPersistentAngerTimer();
                }
                return false;
            }
            face(f, m);
            face(m, f);
        } else {
            // Not there yet, so approach.
            if (c.ticks % 10 == 0) {
                m.getNavigation().moveTo(f, 1.0);
                f.getNavigation().moveTo(m, 1.0);
            }
            f.getLookControl().setLookAt(m, 30, 30);
            m.getLookControl().setLookAt(f, 30, 30);
        }

        if (c.ticks % 10 == 0) {
            hearts(c.level, f, 2);
            hearts(c.level, m, 2);
        }
        // A call every 60 ticks, plus a 1-in-100 chance on any other tick.
        if (c.ticks % 60 == 0 || c.level.getRandom().nextInt(100) == 0) {
            EnderMan who = c.level.getRandom().nextBoolean() ? f : m;
            c.level.playSound(null, who.getX(), who.getY(), who.getZ(),
                    SoundEvents.ENDERMAN_AMBIENT, SoundSource.NEUTRAL, 1.5F,
                    1.3F + c.level.getRandom().nextFloat() * 0.3F);
        }

        // Runs before the count goes up, so looks on the last tick still count for the
        // advancement.
        watch(c, now);
        // 3600 updates at one per level tick give the three minutes before the birth.
        if (++c.ticks >= DURATION_TICKS) {
            finish(c, now);
            return false;
        }
        return true;
    }

    /**
     * Stand them a fixed distance apart, wherever both fit.
     */
    private static void spaceApart(ServerLevel level, EnderMan f, EnderMan m) {
        double dx = m.getX() - f.getX();
        double dz = m.getZ() - f.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Under 0.05 apart, atan2 gives no usable direction, so a random one is used.
        double baseAngle = len < 0.05
                ? level.getRandom().nextDouble() * Math.PI * 2
                : Math.atan2(dz, dx);

        // First try placing both around their midpoint.
        double midX = (f.getX() + m.getX()) * 0.5;
        double midZ = (f.getZ() + m.getZ()) * 0.5;
        double half = STAND_APART * 0.5;
        // Tries eight directions 45° apart, starting along the line between them. Both are placed
        // at the female's height.
        for (int i = 0; i < 8; i++) {
            double angle = baseAngle + i * (Math.PI / 4);
            double ox = Math.cos(angle) * half;
            double oz = Math.sin(angle) * half;
            // half is 0.6, so each stands 0.6 from the midpoint, 1.2 apart.
            if (fits(level, f, midX - ox, f.getY(), midZ - oz)
                    && fits(level, m, midX + ox, f.getY(), midZ + oz)) {
                f.teleportTo(midX - ox, f.getY(), midZ - oz);
                m.teleportTo(midX + ox, f.getY(), midZ + oz);
                return;
            }
        }

        // Otherwise move only him, 1.2 away from her.
        for (int i = 0; i < 8; i++) {
            double angle = baseAngle + i * (Math.PI / 4);
            double x = f.getX() + Math.cos(angle) * STAND_APART;
            double z = f.getZ() + Math.sin(angle) * STAND_APART;
            if (fits(level, m, x, f.getY(), z)) {
                m.teleportTo(x, f.getY(), z);
                return;
            }
        }
    }

    private static boolean fits(ServerLevel level, EnderMan e, double x, double y, double z) {
        return level.noCollision(e, e.getBoundingBox().move(x - e.getX(), y - e.getY(), z - e.getZ()));
    }

    /** Face one entity to another. */
    private static void face(EnderMan who, EnderMan other) {
        double dx = other.getX() - who.getX();
        double dz = other.getZ() - who.getZ();
        // atan2 measures from +X, while Minecraft's yaw 0 faces +Z. If the other stands at +Z,
        // atan2 gives 90°, and minus 90 gives yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        who.setYRot(yaw);
        who.setYHeadRot(yaw);
        who.setYBodyRot(yaw);
        who.setXRot(0.0F);
        // Stand still while they court.
        who.setDeltaMovement(0.0, who.getDeltaMovement().y, 0.0);
    }

    /**
     * The first survival player within 64 blocks who is staring at either courter, if any.
     */
    private static @Nullable ServerPlayer starer(ServerLevel level, EnderMan a, EnderMan b) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()
                    || player.distanceTo(a) > 64) {
                continue;
            }
            if (((EndermanAccessor) a).friendlyenderman$isBeingStaredBy(player)
                    || ((EndermanAccessor) b).friendlyenderman$isBeingStaredBy(player)) {
                return player;
            }
        }
        return null;
    }

    /* Players  */

    /** The first player, not spectator or creative, closer than range to either of them. */
    private static @Nullable ServerPlayer closestPlayer(ServerLevel level, EnderMan a, EnderMan b, double range) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            // Strictly closer: a player exactly at range does not count.
            if (player.distanceTo(a) < range || player.distanceTo(b) < range) {
                return player;
            }
        }
        return null;
    }

    /** Watchers who look refresh their time. Those who leave, or go too long unlooking, drop out. */
    private static void watch(Courtship c, long now) {
        c.watchers.entrySet().removeIf(entry -> {
            // Null for a player who went offline; that player drops out like one who left.
            ServerPlayer player = c.level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.level() != c.level
                    || player.distanceTo(c.female) > PLAYER_RANGE) {
                return true;
            }
            if (looksAt(player, c.female) || looksAt(player, c.male)) {
                entry.setValue(now);
            }
            // Last looked at 1000, now 1301: 301 > 300, so dropped.
            return now - entry.getValue() > LOOK_AWAY_TICKS;
        });
    }

    /** Does player's crosshair rest on this entity right now. */
    private static boolean looksAt(ServerPlayer player, LivingEntity target) {
        // Aims at the target's mid-height. A dot product above 0.95 means within about 18° of the
        // view direction.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .subtract(player.getEyePosition()).normalize();
        return player.getViewVector(1.0F).dot(to) > 0.95;
    }

    /* Being born */

    private static void finish(Courtship c, long now) {
        EnderMan f = c.female;
        boolean vanilla = isVanilla(f);

        // A household holds three; twins only when there is room for two.
        int room = MAX_CHILDREN - childrenOf(c.level, f);
        // Room is counted before these births, so twins never push her past the limit of three.
        int babies = c.level.getRandom().nextFloat() < TWINS_CHANCE && room >= 2 ? 2 : 1;

        for (int i = 0; i < babies; i++) {
            FEnderman baby = ModEntities.FENDERMAN.create(c.level, EntitySpawnReason.BREEDING);
            // A failed create is skipped, so a birth can yield fewer babies than rolled.
            if (baby == null) {
                continue;
            }
            baby.setBabyEnderman(true);
            // A plain (tagged) mother gives a nitwit baby.
            baby.setNitwit(vanilla);
            baby.setMother(f.getUUID());
            baby.setFather(c.male.getUUID());
            FamilyManager.nameBaby(baby, f, c.male);
            baby.snapTo(f.getX(), f.getY(), f.getZ(), f.getYRot(), 0.0F);
            c.level.addFreshEntity(baby);
        }

        hearts(c.level, f, 10);
        hearts(c.level, c.male, 10);

        // Let nearby creatures react to the birth.
        WildReactManager.babyBorn(c.level, f, c.male);

        // Once linked, their later courtships go through partnerFor instead of a search.
        MateData.link(f, c.male);
        MateData.setCourtshipCooldown(f, now + COOLDOWN_TICKS);
        MateData.setCourtshipCooldown(c.male, now + COOLDOWN_TICKS);

        // If this advancement is not loaded, nobody is awarded and the birth still happens.
        AdvancementHolder advancement = c.level.getServer().getAdvancements().get(ADVANCEMENT);
        if (advancement != null) {
            // Only watchers who stayed in range and looked within the last 300 ticks remain here;
            // offline ones are skipped.
            for (UUID id : c.watchers.keySet()) {
                ServerPlayer player = c.level.getServer().getPlayerList().getPlayer(id);
                if (player != null) {
                    player.getAdvancements().award(advancement, "witnessed");
                }
            }
        }
    }

    private static void hearts(ServerLevel level, LivingEntity who, int count) {
        level.sendParticles(ParticleTypes.HEART, who.getX(), who.getY() + who.getBbHeight() + 0.3,
                who.getZ(), count, 0.3, 0.2, 0.3, 0.0);
    }
}
