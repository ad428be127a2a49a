package net.quaneria.friendlyenderman.entity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers that choose, fill in and speak this enderman's lines, and watch her state and the
 * owner's stare for things worth saying.
 */
public final class EndyEvents {

    /** Situations that are never turned into Ender speech. */
    private static final Set<String> IN_ENGLISH =
            Set.of("trust_25", "first_words_after", "course_intro", "course_explain", "course_refuse");

    /** Situations whose detail holds '|'-separated course fields. */
    private static final Set<String> TO_CHAT =
            Set.of("language_lesson", "course_intro", "course_explain", "course_refuse");

    /** Rescue lines, which still get through while she is quiet. */
    private static final Set<String> RESCUE = Set.of("meet_rescue", "rescue_again");

    /** A line waiting to be spoken. */
    record Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires,
                   int subject, @Nullable Vec3 at, int speaker, boolean force) {
        /**
         * Shorthand for a line with no subject, no position and no forced delivery; speaker -1
         * means she speaks herself.
         */
        Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires) {
            this(key, step, detail, memory, expires, -1, null, -1, false);
        }

        boolean urgent() {
            return EndyEvents.isUrgent(Situations.resolve(key));
        }

        boolean danger() {
            return EndyEvents.isDanger(Situations.resolve(key));
        }

        /** A line from a light section that is not a danger line. */
        boolean light() {
            Situations.Situation s = Situations.get(Situations.resolve(key));
            // An unknown situation key counts as not light.
            return s != null && EndyEvents.LIGHT_SECTIONS.contains(s.section()) && !danger();
        }

        Pending withExpires(long expires) {
            return new Pending(key, step, detail, memory, expires, subject, at, speaker, force);
        }
    }

    /** Topic situations for idle talk; one of them is offered per idle beat. */
    private static final String[] IDLE_TOPICS;

    /** Picks and speaks an unprompted idle line. */
    private static boolean idleTalk(ServerLevel level, FEnderman endy, State s,
                                    Player owner, long freedAt, int trust, long now) {
        long clock = level.getOverworldClockTime();

        // One in four beats tries a memory that was not brought up within the last day.
        if (endy.getRandom().nextInt(4) == 0) {
            List<String> ready = new ArrayList<>();
            for (var m : s.memories.entrySet()) {
                // A memory is skipped only if said within the last 24000 ticks; a stamp ahead of
                // the clock counts as ready. Said at 30000, it is held back until 54000.
                if (clock - m.getValue() < 24000L && clock >= m.getValue()) continue;
                ready.add(m.getKey());
            }
            if (!ready.isEmpty()) {
                String key = ready.get(endy.getRandom().nextInt(ready.size()));
                // Limit 2 splits on the first '|' only, so "key|a|b" gives the detail "a|b".
                String[] parts = key.split("\\|", 2);
                if (say(level, endy, s, owner, new Pending(parts[0], 0,
                                parts.length > 1 ? parts[1] : null, null, now + 100L,
                                owner.getId(), null, -1, false), freedAt, trust)) {
                    // Removed only after the line was actually spoken, so a refused line stays for
                    // a later beat.
                    if (parts.length > 1) s.memories.remove(key); // memories with a detail are said once
                    return true;
                }
            }
        }

        List<String> options = new ArrayList<>();
        options.add("idle");

        // Options depend on the dimension and the owner's surroundings.
        BlockPos at = owner.blockPosition();
        if (level.dimension() == Level.END) {
            options.add("idle_end");
        } else if (level.dimension() == Level.NETHER) {
            options.add("idle_nether");
        } else {
            // Cave means more than 10 blocks below sea level with no sky; with sea level 63 that
            // is y 52 or lower.
            if (at.getY() < level.getSeaLevel() - 10 && !level.canSeeSky(at)) {
                options.add("idle_cave");
            } else {
                // Night is ticks 13000 to 22999 of the day.
                long tod = clock % 24000L;
                options.add(tod >= 13000L && tod < 23000L ? "idle_night" : "idle_day");
            }
            if (level.isRaining() && (endy.isSheltering() || !level.canSeeSky(endy.blockPosition()))) {
                options.add("idle_rain");
            }
            ServerPlayer.RespawnConfig respawn = owner instanceof ServerPlayer sp ? sp.getRespawnConfig() : null;
            // Home counts only when the respawn point is in this dimension and within 16 blocks of
            // her.
            if (respawn != null && respawn.respawnData().dimension() == level.dimension()
                    && respawn.respawnData().pos().closerThan(endy.blockPosition(), 16.0)) {
                options.add("idle_home");
            }
        }
        if (endy.getMode() == FEnderman.Mode.SIT) options.add("idle_sitting");

        // Place and topic lines are added twice, so they weigh double.
        List<String> places = new ArrayList<>();
        if (level.dimension() == Level.OVERWORLD) {
            long tod = clock % 24000L;
            boolean night = tod >= 13000L && tod < 23000L;
            // idle_home is only offered in the Overworld branch above, so bedtime needs night and
            // home together.
            if (night && options.contains("idle_home")) places.add("idle_bedtime");
            if (nearLitCampfire(level, endy.blockPosition())) places.add("idle_campfire");
            Holder<Biome> biome = level.getBiome(at);
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH)) places.add("idle_sea");
            if (inVillage(level, at)) places.add("idle_village");
        }
        if (endy.isRidingWithOwner()) places.add("idle_riding");

        for (String place : places) {
            if (Situations.has(place)) {
                options.add(place);
                options.add(place);
            }
        }

        // IDLE_TOPICS must hold at least one entry; nextInt(0) throws.
        String topic = IDLE_TOPICS[endy.getRandom().nextInt(IDLE_TOPICS.length)];
        if (Situations.has(topic)) {
            options.add(topic);
            options.add(topic);
        }

        // One in four beats may add a line for the real-world weekday.
        String weekday = "idle_" + LocalDate.now().getDayOfWeek().name().toLowerCase(Locale.ROOT);
        if (endy.getRandom().nextInt(4) == 0 && Situations.has(weekday)) options.add(weekday);

        // A day without being fed adds a hunger line.
        if (now - Math.max(endy.getLastFedTime(), s.firstSeenAt) >= 24000L) options.add("idle_hungry");

        // Never empty: "idle" is always present.
        String key = options.get(endy.getRandom().nextInt(options.size()));
        return say(level, endy, s, owner, new Pending(key, 0, null, null, now + 100L), freedAt, trust);
    }

    /** A lit campfire within 5 blocks sideways and 2 blocks up or down. */
    private static boolean nearLitCampfire(ServerLevel level, BlockPos pos) {
        // Inclusive bounds scan 11 x 5 x 11 = 605 positions. The yielded position is reused, so it
        // must not be kept.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-5, -2, -5), pos.offset(5, 2, 5))) {
            BlockState state = level.getBlockState(p);
            // The LIT check guards blocks in the tag that lack that property.
            if (state.is(BlockTags.CAMPFIRES) && state.hasProperty(CampfireBlock.LIT)
                    && state.getValue(CampfireBlock.LIT)) return true;
        }
        return false;
    }

    /** Nearest visible wild enderman within range, if any. */
    private static @Nullable Entity nearestEnderer(ServerLevel level, FEnderman endy, double range) {
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        // Only plain endermen, or friendly ones that are neither Endy nor captive, count; she
        // never counts herself.
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                endy.getBoundingBox().inflate(range),
                candidate -> candidate != endy && candidate.isAlive()
                        && (!(candidate instanceof FEnderman fe) || (!fe.isEndy() && !fe.isCaptive())))) {
            // Squared distances compare the same way as real ones.
            double d = e.distanceToSqr(endy);
            if (d < bestDist && endy.hasLineOfSight(e)) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** Owner at low health, burning, drowning, recently hurt, hunted by a hostile mob or in a raid. */
    static boolean inDanger(ServerLevel level, Player owner) {
        // Creative and spectator owners are never in danger.
        if (owner.isCreative() || owner.isSpectator()) return false;
        if (owner.getHealth() <= 6.0f || owner.isOnFire() || owner.isInLava()) return true;
        // Air below a third of the maximum, e.g. under 100 of 300.
        if (owner.isUnderWater() && owner.getAirSupply() < owner.getMaxAirSupply() / 3) return true;
        // Hurt by a mob within the last 100 ticks.
        if (owner.getLastHurtByMob() != null
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < 100L) return true;
        if (!level.getEntitiesOfClass(Mob.class, owner.getBoundingBox().inflate(16.0),
                m -> m.isAlive() && m.getTarget() == owner && m instanceof Enemy).isEmpty()) return true;
        Raid raid = level.getRaidAt(owner.blockPosition());
        return raid != null && raid.isActive();
    }

    /**
     * Picks, fills in and speaks the line for a pending situation.
     * Returns true if a line was spoken.
     */
    private static boolean say(ServerLevel level, FEnderman endy, State s, Player owner,
                               Pending p, long freedAt, int trust) {
        Situations.Situation situation = Situations.get(p.key());
        if (situation == null) return false;

        // Hushed blocks every line, even forced and rescue ones, so it is checked first.
        if (endy.isHushed()) return false;
        // Asleep, only forced lines are spoken.
        if (endy.isAsleep() && !p.force()) return false;
        // While quiet, only rescue lines get through.
        if (endy.isQuiet() && !RESCUE.contains(situation.id())) return false;
        if (endy.firstWordsSilence() && !p.force()
                && !situation.id().equals("first_words_after")) return false;

        long clock = level.getOverworldClockTime();
        Entity subject = p.subject() >= 0 ? level.getEntity(p.subject()) : null;
        // Speaker -1 means she speaks; a named speaker that is gone or dead cancels the line.
        Entity speaker = p.speaker() >= 0 ? level.getEntity(p.speaker()) : endy;
        if (speaker == null || !speaker.isAlive()) return false;

        // Ender and reply lines need a subject.
        if ((situation.ender() || situation.reply()) && subject == null) return false;
        // Reply lines have no mood.
        String mood = situation.reply() ? null : EndyDialogue.chooseVoice(endy,
                subject instanceof LivingEntity le ? le : null, owner, clock - freedAt, trust);
        Situations.Choice choice = Situations.pick(endy.getRandom(), s, situation.id(), p.step(), mood, clock, p.force(), trust, p.force());
        if (choice == null) {
            // Fall back to the lines of the food group.
            String group = foodGroupKey(situation.id());
            if (group != null) {
                situation = Situations.get(group);
                choice = Situations.pick(endy.getRandom(), s, group, p.step(), mood, clock, p.force(), trust, p.force());
            }
        }
        if (choice == null) return false;

        // After the first words, language counts as at least trust 25.
        int langTrust = endy.firstWords.done ? Math.max(trust, 25) : trust;
        // Ender situations are always in Ender; replies never are. Other lines only when she
        // speaks herself, the line has no lesson and is not in IN_ENGLISH, by a chance from trust.
        boolean ender = situation.ender() || (!situation.reply() && speaker == endy
                && !EnderText.hasLesson(choice.line().text())
                && !IN_ENGLISH.contains(situation.id())
                && endy.getRandom().nextFloat()
                        < enderChance(langTrust, situation.section().equals("Idle talk")));
        // Below trust 25 an Ender line is usually swapped for an aside.
        if (ender && !situation.ender() && !p.force()
                && !RESCUE.contains(situation.id())
                && langTrust < 25 && Situations.has("ender_aside")
                && !situation.section().equals("Bond")
                && endy.getRandom().nextFloat() < 0.7F) {
            Situations.Choice simple = Situations.pick(endy.getRandom(), s, "ender_aside", 0, mood, clock, false, trust, false);
            // With no aside available, the line stays in Ender as picked.
            if (simple != null) {
                choice = simple;
            }
        }
        // From trust 25 on, a Bond line in Ender uses its linked secret, or is spoken plainly.
        final String linked = linkedSecret(situation.id());
        boolean affine = situation.section().equals("Bond");
        if (ender && !situation.ender() && !p.force() && langTrust >= 25) {
            if (affine) {
                // A Bond line without a usable linked secret is spoken plainly.
                Situations.Choice own = linked != null && Situations.has(linked)
                        ? Situations.pick(endy.getRandom(), s, linked, 0, mood, clock, false, trust, false)
                        : null;
                if (own != null) choice = own;
                else ender = false;
            }
        }
        // Other Ender lines become a linked or a generic secret, or are spoken plainly.
        if (ender && !affine && !situation.ender() && !p.force() && !RESCUE.contains(situation.id()) && langTrust >= 25) {
            // Rescue lines skip this step and keep their own text in Ender. Otherwise half the
            // time the linked secret is tried before the generic one.
            Situations.Choice secret = linked != null && Situations.has(linked)
                    && endy.getRandom().nextBoolean()
                    ? Situations.pick(endy.getRandom(), s, linked, 0, mood, clock, false, trust, false)
                    : null;
            if (secret == null && Situations.has("ender_secret")) {
                secret = Situations.pick(endy.getRandom(), s, "ender_secret", 0, mood, clock, false, trust, false);
            }
            if (secret != null) choice = secret;
            else ender = false;
        }

        String detail = p.detail();
        // Other situations keep the previous partner, so pronouns may follow an earlier Ender
        // talk.
        if (situation.ender() && subject != null) s.enderPartner = subject.getId();
        else if (situation.reply()) s.enderPartner = speaker.getId();
        Entity partner = s.enderPartner >= 0 ? level.getEntity(s.enderPartner) : null;
        // No partner, or one that is not an enderman, reads as male; {sibling} then gives
        // "brother".
        boolean female = partner instanceof EnderMan e && FamilyManager.isFemale(e);
        // Limit -1 keeps trailing empty fields: "a|" gives ["a", ""].
        String[] course = (detail != null && TO_CHAT.contains(situation.id()))
                ? detail.split("\\|", -1) : new String[0];

        String text = choice.line().text()
                .replace("{asked}", course.length > 0 ? course[0] : "")
                .replace("{current}", course.length > 1 ? course[1] : "")
                .replace("{total}", String.valueOf(courseCount()))
                // Pronouns follow the current Ender partner.
                .replace("{They}", partner == null ? "They" : female ? "She" : "He")
                .replace("{they}", partner == null ? "they" : female ? "she" : "he")
                .replace("{them}", partner == null ? "them" : female ? "her" : "him")
                .replace("{sibling}", female ? "sister" : "brother")
                // Serious situations use the owner's name, others the nickname; marked once first words are done.
                .replace("{name}", endy.firstWords.done
                        ? EnderText.mark(seriousName(situation.id()) ? Pronouns.name(owner) : Pronouns.nick(owner))
                        : (seriousName(situation.id()) ? Pronouns.name(owner) : Pronouns.nick(owner)))
                .replace("{advancement}", detail == null ? "That" : detail)
                .replace("{block}", detail == null ? "That" : detail)
                .replace("{item}", detail == null ? "That" : detail)
                .replace("{level}", detail == null ? "" : detail)
                .replace("{Pet}", detail == null ? "That" : Character.toUpperCase(detail.charAt(0)) + detail.substring(1))
                .replace("{pet}", detail == null ? "that" : detail)
                .replace("{who}", detail == null ? "someone" : detail)
                .replace("{tag}", detail == null ? "that" : detail);

        // Runs after the explicit placeholders, on the already filled text.
        text = Pronouns.fill(text, owner);
        // A lesson detail "#3" gives "Course 3: " before the line.
        if (situation.id().equals("language_lesson") && detail != null && detail.startsWith("#"))
            text = "Course " + detail.substring(1) + ": " + text;

        // Marks the line actually picked, which may be an aside or a secret.
        Situations.markSaid(s, choice, clock);
        // Game time here, unlike the overworld clock used for said stamps.
        s.lastEventAt = level.getGameTime();
        // The memory is stored only when the line is spoken.
        if (p.memory() != null) remember(endy, p.memory());

        int color = situation.reply() ? 0xB58BD9 : 0xAA55FF;

        // Look at the subject; with none, at the owner unless a position is given, in which case
        // -1.
        int lookAt = subject != null ? subject.getId() : (p.at() == null ? owner.getId() : -1);
        // The id of the chosen line, which may differ from the pending key.
        s.speakingKey = choice.situation().id();
        speakLine(level, endy, owner, speaker, text, choice.line(), ender, color, lookAt, p.at());
        // A reply from an enderman the owner owns earns an advancement.
        if (situation.reply() && speaker instanceof FEnderman other
                && other.isOwnedBy(owner) && owner instanceof ServerPlayer sp) {
            FEnderman.award(level, sp, "ender_chatter");
        }
        // The subject is to answer next.
        if (situation.ender() && subject != null) s.replyTo = subject.getId(); // the subject answers next
        // Stays true only right after a reply, so a reply is not answered again.
        s.replyDone = situation.reply();
        return true;
    }

    // ---- State watchers ----

    private static void watchEndy(ServerLevel level, FEnderman endy, State s,
                                  ServerPlayer owner, long now) {
        // Health thresholds with hysteresis.
        float health = endy.getHealth() / endy.getMaxHealth();
        // Low below 25%, healed only above 50%; between the two nothing changes. With 40 max
        // health: low under 10, healed over 20.
        if (!s.endyLow && health < 0.25f) {
            s.endyLow = true;
            post(owner, "endy_low");
        } else if (s.endyLow && health > 0.5f) {
            s.endyLow = false;
            post(owner, "endy_healed");
        }

        // Shelter transitions.
        boolean sheltering = endy.isSheltering();
        if (sheltering && !s.wasSheltering) {
            post(owner, "rain_on_her");
            s.lastPosted.put("shelter_wait", now); // delays the first shelter_wait
        } else if (sheltering) {
            post(owner, "shelter_wait", 0, null, null, 3000L);
        } else if (s.wasSheltering) {
            post(owner, "rain_over_her");
        }
        s.wasSheltering = sheltering;

        // The first follow is said only once.
        if (endy.getMode() == FEnderman.Mode.FOLLOW && owner.level() == level
                && owner.distanceTo(endy) <= 16.0 && !s.said.containsKey("flag:first_follow")) {
            // Stored in the said map, so it survives like other said stamps.
            s.said.put("flag:first_follow", level.getOverworldClockTime());
            post(owner, "first_follow");
        }

        // Owner coming back after a long absence, or leaving while she is not following.
        boolean ownerNear = owner.level() == level && owner.distanceTo(endy) <= 16.0;
        if (ownerNear && !s.ownerNear) {
            // awaySince is 0 until the owner first leaves; 12000 ticks is half a day.
            if (s.awaySince > 0L && now - s.awaySince >= 12000L) {
                postAbout(owner, "welcome_back", owner, 0L);
            }
        } else if (!ownerNear && s.ownerNear) {
            s.awaySince = now;
            // Goodbye only while the owner is still in this level within 32 blocks, so a dimension
            // change or far teleport gets none.
            if (owner.level() == level && owner.distanceTo(endy) <= 32.0
                    && endy.getMode() != FEnderman.Mode.FOLLOW) {
                postAbout(owner, "goodbye", owner, 0L);
            }
        }
        s.ownerNear = ownerNear;

        // Wild endermen that newly target the owner get a reaction.
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                endy.getBoundingBox().inflate(16.0),
                en -> en != endy && en.isAlive()
                        && (!(en instanceof FEnderman fe) || (!fe.isEndy() && !fe.isCaptive())))) {
            // Tame endermen never count as angry.
            boolean angry = e.getTarget() == owner && !(e instanceof FEnderman f && f.isTame());
            // add returns false for a known UUID, so each anger episode gets one reaction; calming
            // down re-arms it.
            if (angry && s.enderersAngry.add(e.getUUID())) {
                WildTalkManager.endrinaReacts(level, endy, e, e.isCreepy() ? "staring" : "defend");
            } else if (!angry) {
                s.enderersAngry.remove(e.getUUID());
            }
        }
        // Keeps the seen set at no more than 128 ids between clears.
        if (s.enderersSeen.size() > 128) s.enderersSeen.clear();

        watchStare(level, endy, s, owner);
    }

    private static void watchStare(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        boolean scope = owner.isScoping();
        // With a spyglass she notices stares up to 64 blocks, otherwise 6.
        double range = scope ? 64.0 : 6.0;
        // Zone looked at: 0 none, 1 legs, 2 chest, 3 face.
        int zone = (owner.level() == level && owner.distanceTo(endy) <= range
                && !endy.isSittingPose() && !endy.isPhotoMode() && endy.getDance() == 0)
                ? endy.lookedAtPart(owner, range) : 0;
        s.scopedOnHer = scope && zone != 0;

        // While embarrassed, staring is ignored until the owner looks away.
        if (endy.getExpression() == Expression.EMBARRASSED) {
            // Counters reset, so after she recovers a stare must build up again.
            if (zone == 0) endy.releaseExpression(Expression.EMBARRASSED);
            s.stareZone = 0;
            s.stareSeconds = 0;
            return;
        }

        // The count grows only while the same zone is held across calls; a new zone restarts it at
        // 1.
        if (zone != 0 && zone == s.stareZone) {
            s.stareSeconds++;
            if (endy.isEating()) {
                // Being watched while eating: only a face stare makes her blush.
                if (zone == 3 && s.stareSeconds == 2) {
                    endy.startBlush();
                    postAbout(owner, "eat_watched", owner, 0L);
                }
                return;
            }
            // With trust 25 or more she averts her eyes; at 15, still averting, she becomes
            // embarrassed.
            if (zone == 3 && s.stareSeconds == 8) {
                if (endy.getTrust() >= 25) {
                    endy.holdExpression(Expression.AVERTING);
                    postAbout(owner, "stare_blush", owner, 0L);
                } else {
                    postAbout(owner, "stare_too_long", owner, 0L);
                }
                return;
            }
            if (zone == 3 && s.stareSeconds == 15 && endy.getExpression() == Expression.AVERTING) {
                endy.startExpression(Expression.EMBARRASSED);
                return;
            }
            // Below trust 75, a chest stare gets a warning and then a slap.
            boolean trusted = endy.getTrust() >= 75;
            // CURT is held until the stare moves or ends.
            if (zone == 2 && !trusted && s.stareSeconds == 3) {
                endy.holdExpression(Expression.CURT);
            }
            // Count 3 gives one line for any zone; a spyglass picks its own keys.
            if (s.stareSeconds == 3) {
                String key = zone == 3
                        ? "stare_face"
                        : (zone == 1 ? "stare_legs" : (trusted ? "stare_chest_ok" : "stare_chest"));
                // With a spyglass, legs and trusted chest stares use a far or close line split at
                // 20 blocks.
                if (scope) key = zone == 3 ? "spyglass_face"
                        : (zone == 2 && !trusted ? "spyglass_chest"
                        : (owner.distanceTo(endy) > 20.0 ? "spyglass_her_far" : "spyglass_her_close"));
                postAbout(owner, key, owner, 0L);
            } else if (zone == 2 && !trusted && s.stareSeconds == 8) {
                // A hit counts as a spyglass hit only when scoping from over 4 blocks.
                boolean far = owner.distanceTo(endy) > 4.0;
                endy.slapForStaring(level, owner);
                post(owner, (scope && far) ? "spyglass_chest_hit" : "stare_chest_hit", 1L);
                // The next call counts 1 again, so a held chest stare warns at 3 and slaps at 8 in
                // a repeating cycle.
                s.stareSeconds = 0; // a new stare has to earn the warning again
            }
        } else {
            // The stare moved or ended: drop the expression it caused.
            if (s.stareZone == 3) {
                // A face stare may have left either expression, so both are released.
                endy.releaseExpression(Expression.AVERTING);
                endy.releaseExpression(Expression.EMBARRASSED);
            } else if (s.stareZone == 2) {
                endy.releaseExpression(Expression.CURT);
            }
            s.stareZone = zone;
            s.stareSeconds = zone == 0 ? 0 : 1;
        }
    }

}
