package net.quaneria.friendlyenderman.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Endrina narrating the world. Every {@link #CHECK_EVERY_TICKS} she asks: is her
 * owner in earshot, is she cooled down on this, and are the voices free—if yes,
 * a line about whatever she can see. All it posts is a
 * {@code see_*} event, so it rides every voice and surface the rest of her life uses.
 */
public final class EndyDialogue {

    /** How often she looks up and around. 100 ticks = 5 s. */
    public static final int CHECK_EVERY_TICKS = 100;
    /** How far she scans for something to say something about. */
    public static final double RANGE = 12.0;
    /** How close her owner has to be to be talking at them. */
    public static final double OWNER_RANGE = 32.0;
    /** Ticks since she was freed before the outburst voice is among her options at moderate trust. */
    public static final long SHY_DAYS = 72000L;

    /** Monster types whose babies get baby dialogue instead of their usual line. */
    private static final Set<String> BABY_MONSTERS = Set.of(
            "zombie", "husk", "drowned", "piglin", "hoglin", "zoglin", "zombie_villager"
    );

    /** Every voice she can speak in. */
    public static final List<String> VOICES = List.of(
            "mix", "facts", "personal", "guard", "playful", "shy", "curious", "legend"
    );

    private EndyDialogue() {}

    /**
     * Every tick; near zero cost until a boundary, then one scan.
     *
     * @return always {@code false}: a sighting is not an interaction
     */
    public static boolean tick(ServerLevel level, FEnderman endy, long freedAt, int trust,
                               long lastLineAt, Map<String, Integer> said) {
        // This runs once per 100 ticks of her own age, not game time. Being captive, kissing or
        // targeting something means no line.
        if (endy.tickCount % CHECK_EVERY_TICKS != 0 || endy.isCaptive() || endy.isKissing() || endy.getTarget() != null) return false;

        var state = endy.getEndyEvents();
        long now = level.getGameTime();
        if (state.isMuted() || !state.isIdle(now, EndyEvents.idleTicks(endy))) return false;

        var owner = endy.getOwnerPlayer();
        if (!(owner instanceof ServerPlayer sp) || owner.isSpectator()
                || owner.level() != level || owner.distanceTo(endy) > OWNER_RANGE) return false;

        // The nearest visible one with a free line is the one she talks about.
        // The clock to watch the voices against is the overworld's (a day is one every
        // dimension can see), not this level's.
        long clock = level.getOverworldClockTime();
        LivingEntity mob = null;
        double best = Double.MAX_VALUE;
        // The inflated box is a cube, not a sphere. With RANGE 12, a mob in a corner can be about
        // 20.8 blocks away (12 × √3).
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                endy.getBoundingBox().inflate(RANGE),
                x -> x != endy && x.isAlive() && !(x instanceof Player) && !(x instanceof ArmorStand))) {
            String key = keyFor(endy, e);
            if (key == null || EndyEvents.isCoolingDown(endy, "see_" + key)) continue;
            // The line-of-sight ray is cast only after the cooldown and free-line lookups pass.
            if (!Situations.hasFreeLine(state, "see_" + key, clock) || !endy.hasLineOfSight(e)) continue;

            // Squared distance is enough for comparing, and a tie keeps the mob found first.
            double d = e.distanceToSqr(endy);
            if (d < best) { best = d; mob = e; }
        }
        if (mob == null) return false;

        // The key is worked out again for the winner rather than kept from the loop.
        EndyEvents.postAbout(sp, "see_" + keyFor(endy, mob), mob, 0);
        return false; // a sighting is not an interaction; her life goes on from it
    }

    /**
     * "what she can see" to a line key: her own kind by age and owner, and anything
     * else by its registered name.
     */
    static @Nullable String keyFor(FEnderman endy, LivingEntity e) {
        // Her own kind is tested before the EnderMan check below, so those keys win.
        if (e instanceof FEnderman f) {
            // Not the duplicate of herself.
            if (f.isEndy()) return null;
            // Tame is tested before nitwit and baby, so a tame baby of her kind reads as
            // "enderer_owned".
            if (f.isTame()) {
                // With no owner player of her own, every tame one counts as someone else's.
                var owner = endy.getOwnerPlayer();
                // Her own owner's are not remarked on; anyone else's are.
                return owner != null && f.isOwnedBy(owner) ? null : "enderer_owned";
            }
            if (f.isNitwit()) return "enderer_nitwit";
            if (f.isBabyEnderman()) return "enderer_baby";
            // Her own kind: which is not the same as her.
            return f.isFemale() ? "enderer_female" : "enderer_male";
        }
        // A vanilla enderman counts as a nitwit.
        if (e instanceof EnderMan) return "enderer_nitwit";
        // Monster babies: the baby line overrides the usual identity line. Babies of
        // types without their own baby line use the generic version.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
        // A baby zombie gives "baby_zombie" when a "see_baby_zombie" line exists, else
        // "baby_monster". Babies of types outside BABY_MONSTERS fall through to their plain name.
        if (e.isBaby() && BABY_MONSTERS.contains(id))
            return Situations.has("see_baby_" + id) ? "baby_" + id : "baby_monster";
        // Only the registry path is used, so entity types from different namespaces with the same
        // path share one line key.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
    }

    /**
     * Which voice speaks. Low health wins everything—a wounded Endrina is not going to
     * be a chatty guide, she's trying to get out fast. Then worry about her owner
     * outranks her mood. And the outburst (legend) is something she <em>brings up</em>,
     * not something that happens at her: it's only among her options at warm trust.
     */
    public static String chooseVoice(FEnderman endy, @Nullable LivingEntity mob,
                                     Player owner, long sinceFreed, int trust) {
        RandomSource r = endy.getRandom();
        // Under 30% health, for example below 12 of 40, she is always shy, ahead of any trust
        // check.
        if (endy.getHealth() < endy.getMaxHealth() * 0.3F) return "shy";
        // Guard is chosen only when the mob is a hostile Mob targeting her owner, and then on half
        // the rolls. Otherwise the checks below decide.
        if (mob instanceof Enemy && mob instanceof Mob m && m.getTarget() == owner && r.nextBoolean()) return "guard";
        // Negative trust means facts, unless low health or a guard roll has already decided.
        if (trust < 0) return "facts";

        if (trust >= 75) {
            return pick(r, new String[]{"guard", "playful", "personal", "mix", "legend", "facts"},
                    new int[]{20, 25, 25, 10, 10, 10});
        }
        // The outburst needs a body to spring *from*: warm trust and a few days of "lately".
        if (trust >= 50 && sinceFreed >= SHY_DAYS) {
            // This needs trust 50 to 74 and at least 72000 ticks (three 24000-tick days) since she
            // was freed. The weights sum to 100, so legend comes up 20% of the time.
            return pick(r, new String[]{"mix", "legend", "playful", "curious", "facts", "personal"},
                    new int[]{25, 20, 20, 15, 15, 5});
        }
        // Every other case, including warm trust before three days have passed, never picks legend
        // or guard here.
        return pick(r, new String[]{"shy", "curious", "facts", "mix"}, new int[]{35, 35, 15, 15});
    }

    private static String pick(RandomSource r, String[] voices, int[] weights) {
        int total = 0;
        for (int w : weights) total += w;
        // The roll is in [0, total). With weights {35, 35, 15, 15}, a roll of 72 goes to 37, then
        // 2, then -13, and lands on "facts".
        int roll = r.nextInt(total);
        for (int i = 0; i < voices.length; i++) {
            roll -= weights[i];
            if (roll < 0) return voices[i];
        }
        // This is reached only if the weights never bring the roll below zero.
        return voices[0];
    }
}
