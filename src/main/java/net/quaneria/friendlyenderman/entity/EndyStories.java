/*
 * Runs bedtime-story sessions for tamed Endrina entities on the server side. Each level tick first
 * advances every active session of that level through step. It then may open new sessions from two
 * triggers: an owner standing still near her (restStories), or, every 40 ticks in the overworld
 * during the early-night window, an owner with a bed nearby. Every session, whichever way it
 * starts, begins by asking and waits for answer, which the command calls. It then walks intro or
 * title, the story lines and an outro, with say spacing each line by its reading time. The static
 * maps are shared by all levels, and sessions are keyed by endrina UUID, so each endrina has at
 * most one.
 */
package net.quaneria.friendlyenderman.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.SpeechTiming;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Endrina's bedtime-story sessions.
 * Once a night, early in the night, when her owner is near a bed she asks first.
 * After three refusals in a row she stops asking for three days and says so.
 */
public final class EndyStories {
    private EndyStories() {}

    /**
     * One session's state. line runs -2 (ask), -1 (retell line), 0 (title), 1..n (story lines),
     * n+1 (outro).
     */
    private static final class Telling {
        final ServerLevel level;
        final UUID endy;
        final UUID player;
        final BabyPlay.Story story;

        // -2 asking, -1 intro, 0 title, then the lines
        int line = -2;
        /**
         * Game time before which step only keeps her facing the listener and does nothing else.
         */
        long next;
        /**
         * 0 while unanswered, 1 for yes, -1 for no.
         */
        int answer;
        /**
         * Stays -1 until the ask has been spoken, so answer cannot accept a reply earlier.
         */
        long askedAt = -1;
        /**
         * Set when every story had been told, so a yes wipes her record and opens with the retell
         * line.
         */
        boolean retell;

        Telling(ServerLevel level, UUID endy, UUID player, BabyPlay.Story story, long next) {
            this.level = level;
            this.endy = endy;
            this.player = player;
            this.story = story;
            this.next = next;
        }
    }

    /**
     * Keyed by endrina UUID, so putting a new session replaces her current one.
     */
    private static final Map<UUID, Telling> TELLING = new HashMap<>();
    /**
     * Endrina UUID to the day index of her last bedtime ask.
     */
    private static final Map<UUID, Long> TOLD_DAY = new HashMap<>();
    /**
     * Player UUID to the game time the player last counted as moving.
     */
    private static final Map<UUID, Long> REST_SINCE = new HashMap<>();
    /**
     * Player UUID to the spot the player must stay near to count as resting.
     */
    private static final Map<UUID, Vec3> REST_AT = new HashMap<>();
    /**
     * Endrina UUID to the earliest game time for her next rest story.
     */
    private static final Map<UUID, Long> NEXT_REST_STORY = new HashMap<>();
    /**
     * 600 ticks is 30 seconds of stillness.
     */
    private static final int REST_TICKS = 600;
    /**
     * One in-game day between rest stories from the same endrina.
     */
    private static final int REST_GAP = 24000;

    /**
     * An ask left unanswered for 600 ticks counts as a no.
     */
    private static final int ASK_TICKS = 600;

    /**
     * True when some other endy within 16 blocks of this entity is telling a story.
     */
    public static boolean nearTelling(Entity me) {
        // Levels are compared by identity, and 256 is 16 blocks squared.
        for (Telling t : TELLING.values()) {
            if (t.level != me.level() || t.endy.equals(me.getUUID())) {
                continue;
            }
            if (t.level.getEntity(t.endy) instanceof FEnderman e && e.distanceToSqr(me) < 256.0) {
                return true;
            }
        }
        return false;
    }

    static void forget(UUID player) {
        // Drops that player's sessions silently, with no closing line.
        TELLING.values().removeIf(t -> t.player.equals(player));
    }

    /** True while this endrina is mid-session. */
    public static boolean telling(FEnderman endy) {
        return TELLING.containsKey(endy.getUUID());
    }

    static void tick(ServerLevel level) {
        long now = level.getGameTime();

        // An explicit iterator lets finished sessions be removed mid-loop. Sessions of other
        // levels advance when their own level ticks.
        Iterator<Telling> it = TELLING.values().iterator();
        while (it.hasNext()) {
            Telling t = it.next();
            if (t.level != level) {
                continue;
            }
            if (!step(t, now)) {
                it.remove();
            }
        }

        // Rest stories are checked every tick and in any dimension, ahead of the 40-tick throttle
        // below.
        if (EndrinaSettings.stories() != 0) restStories(level, now);
        if (now % 40L != 0L) {
            return;
        }
        if (level.dimension() != Level.OVERWORLD || EndrinaSettings.stories() == 0) {
            return;
        }
        // The story hour is early in the night.
        long time = level.getOverworldClockTime() % 24000L;
        long day = level.getOverworldClockTime() / 24000L;
        boolean storyHour = time >= 12800L && time < 14500L;
        if (!storyHour) {
            return;
        }

        for (ServerPlayer p : level.players()) {
            // With setting 2 she asks at most every third night. If storyNight is 5, day 7 fails
            // because 2 < 3, and day 8 passes. A negative storyNight always passes.
            List<FEnderman> near = level.getEntitiesOfClass(FEnderman.class,
                    p.getBoundingBox().inflate(8.0),
                    e -> e.isEndy() && e.isTame() && e.isOwnedBy(p) && e.isAlive()
                            && e.storyNight != day && day >= e.storyPauseUntil
                            && (EndrinaSettings.stories() != 2 || e.storyNight < 0 || day - e.storyNight >= 3));
            // The bed scan only runs once there is at least one candidate.
            if (near.isEmpty() || !bedNear(level, p.blockPosition())) {
                continue;
            }
            for (FEnderman e : near) {
                if (TOLD_DAY.getOrDefault(e.getUUID(), -1L) == day || TELLING.containsKey(e.getUUID())) {
                    continue;
                }
                if (e.getTarget() != null || WildTalkManager.busy(e) || EndyEvents.justJoined(e)) {
                    continue;
                }
                // Marked now even when the ask is declined, so she won't ask
                // again until the next day.
                TOLD_DAY.put(e.getUUID(), day);
                e.storyNight = day;

                // A null from pickUntold means she has told them all, so any story is picked and
                // flagged as a retell. If that is null too, no session starts but the day stays
                // marked.
                BabyPlay.Story story = BabyPlay.pickUntold(level.getRandom(), e.storiesTold);
                boolean retell = story == null;
                if (retell) {
                    story = BabyPlay.pickStory(level.getRandom(), false);
                }
                if (story != null) {
                    // The ask comes 20 ticks after the session is created.
                    Telling session = new Telling(level, e.getUUID(), p.getUUID(), story, now + 20L);
                    session.retell = retell;
                    TELLING.put(e.getUUID(), session);
                }
            }
        }
    }
    private static boolean bedNear(ServerLevel level, BlockPos at) {
        // The box is 17x7x17, but only positions within 8 blocks of the player's block count,
        // since distSqr is checked against 64.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-8, -3, -8), at.offset(8, 3, 8))) {
            if (p.distSqr(at) > 64.0) {
                continue;
            }
            if (level.getBlockState(p).getBlock() instanceof BedBlock) {
                return true;
            }
        }
        return false;
    }

    /** Starts a story for a player who has been resting still near her for a while. */
    private static void restStories(ServerLevel level, long now) {
        for (ServerPlayer p : level.players()) {
            // Only the first matching endrina near each player is considered.
            FEnderman endy = level.getEntitiesOfClass(FEnderman.class,
                    p.getBoundingBox().inflate(8.0),
                    e -> e.isEndy() && e.isTame() && e.isOwnedBy(p) && e.isAlive()).stream().findFirst().orElse(null);
            Vec3 at = REST_AT.get(p.getUUID());
            // Resting means staying within 2.5 blocks of the anchor (6.25 is 2.5 squared), unhurt,
            // with her not fighting. Any failure resets the anchor and the timer to now, so the
            // 600 ticks must be continuous.
            boolean resting = endy != null && p.hurtTime == 0 && endy.getTarget() == null
                    && at != null && p.position().distanceToSqr(at) < 6.25;
            if (!resting) {
                REST_AT.put(p.getUUID(), p.position());
                REST_SINCE.put(p.getUUID(), now);
                continue;
            }
            if (now - REST_SINCE.getOrDefault(p.getUUID(), now) < REST_TICKS) {
                continue;
            }
            // The refusal pause counts in overworld day indices here as well.
            if (TELLING.containsKey(endy.getUUID())
                    || NEXT_REST_STORY.getOrDefault(endy.getUUID(), 0L) > now
                    || WildTalkManager.busy(endy)
                    || level.getOverworldClockTime() / 24000L < endy.storyPauseUntil) {
                continue;
            }
            // The gap is recorded before picking, so a null story still uses up the day.
            NEXT_REST_STORY.put(endy.getUUID(), now + REST_GAP);
            BabyPlay.Story story = BabyPlay.pickStory(level.getRandom(), false, level.dimension() == Level.NETHER);
            if (story != null) {
                TELLING.put(endy.getUUID(), new Telling(level, endy.getUUID(), p.getUUID(), story, now + 20L));
            }
        }
    }

    /** Advances one session. False ends it. */
    private static boolean step(Telling t, long now) {
        // Ends the session when either entity can no longer be found in the session's level, or
        // she has died.
        if (!(t.level.getEntity(t.endy) instanceof FEnderman endy) || !endy.isAlive()) {
            return false;
        }
        if (!(t.level.getPlayerByUUID(t.player) instanceof ServerPlayer p)) {
            return false;
        }
        // The walk-away line is spoken only once the story proper has begun and she is not
        // fighting. 400 is 20 blocks squared.
        if (endy.distanceToSqr(p) > 400.0 && t.line >= 0 && endy.getTarget() == null) {
            EndyEvents.speak(t.level, endy, p, pick(t.level.getRandom(), BabyPlay.endyWalkaway,
                    "I wasn't finished."), "", true);
            return false;
        }
        // Too far, fighting, or hurt in the last two seconds ends the session.
        if (endy.distanceToSqr(p) > 400.0 || endy.getTarget() != null
                || (endy.getLastHurtByMobTimestamp() > endy.tickCount - 40 && endy.getLastHurtByMobTimestamp() > 0)) {
            return false;
        }
        // Turn to her listener between lines.
        endy.getLookControl().setLookAt(p, 20f, 20f);
        if (now < t.next) {
            return true;
        }
        RandomSource r = t.level.getRandom();

        if (t.line == -2) {
            // The ask. Nothing starts without a yes.
            if (t.askedAt < 0) {
                t.askedAt = now;
                say(t, endy, p, pick(r, BabyPlay.endyAsk, "Want to hear a story?"), now);
                p.sendSystemMessage(prompt());
                return true;
            }
            // Silence past ASK_TICKS falls through and is handled like a no.
            if (t.answer == 0 && now - t.askedAt < ASK_TICKS) {
                return true;
            }
            // A yes clears the refusal streak. A fresh story goes straight to its title, and a
            // retell first speaks the retell line.
            if (t.answer > 0) {
                endy.storyNoStreak = 0;
                say(t, endy, p, pick(r, BabyPlay.endyYes, "Good. Sit close."), now);
                if (t.retell) {
                    // Heard them all once. Wipe the record, tell one fresh.
                    endy.storiesTold.clear();
                    t.line = -1;
                } else {
                    t.line = 0;
                }
                return true;
            }
            // Example: a third refusal in a row on day 10 sets the pause to day 13. Every refusal,
            // paused or not, ends the session.
            endy.storyNoStreak++;
            if (endy.storyNoStreak >= 3) {
                endy.storyPauseUntil = (t.level.getOverworldClockTime() / 24000L) + 3;
                say(t, endy, p, pick(r, BabyPlay.endyPause, "I'll stop asking for a few days."), now);
            } else {
                say(t, endy, p, pick(r, BabyPlay.endyNo, "Another night, then."), now);
            }
            return false;
        }

        String text;
        boolean last = false;
        if (t.line == -1) {
            text = t.retell ? pick(r, BabyPlay.endyRetell, "You've heard them all. Here's an old one.")
                    : pick(r, BabyPlay.endyIntro, "Come, sit with me. I'll tell you a story.");
        } else if (t.line == 0) {
            text = t.story.title() + ".";
        } else if (t.line <= t.story.lines().size()) {
            text = t.story.lines().get(t.line - 1);
        } else {
            text = pick(r, BabyPlay.endyOutro, "Sleep well.");
            last = true;
            endy.storiesTold.add(t.story.id());
        }
        say(t, endy, p, text, now);
        t.line++;
        return !last;
    }

    /** Speaks a line and keeps her busy until it has been read. */
    private static void say(Telling t, FEnderman endy, ServerPlayer p, String text, long now) {
        EndyEvents.speak(t.level, endy, p, text, "", true);
        // Wait for the longer of the reading time and the bubble's clear time.
        int ticks = Math.max(WildTalkManager.readTicks(text), net.quaneria.friendlyenderman.entity.speech.SpeechTiming.of(text).clearAt());
        WildReactManager.speaking(endy, now + ticks);
        // The endrina stays busy 10 ticks past the line. The next line waits at least 50 ticks
        // even for very short text.
        endy.getEndyEvents().busyUntil = now + ticks + 10L;
        t.next = now + Math.max(50, ticks + 10);
    }

    private static Component prompt() {
        // Clicking runs the endrinastory command, which reaches answer.
        MutableComponent yes = Component.literal("[Yes]").withStyle(s -> s
                .withColor(0x55FF55).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/endrinastory yes"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Listen to her story"))));
        MutableComponent no = Component.literal("[No]").withStyle(s -> s
                .withColor(0xFF5555).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/endrinastory no"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Not tonight"))));
        return Component.literal("Endrina wants to tell you a story. Want to hear it? ")
                .withStyle(s -> s.withColor(0xE6B2FF).withItalic(true))
                .append(yes).append(Component.literal(" ")).append(no);
    }

    /** Hit by /endrinastory yes or no. */
    public static String answer(ServerPlayer player, boolean yes) {
        // Replies only to the player's first session that has asked and is still unanswered. A
        // null return means the reply was accepted; otherwise the message explains why not.
        for (Telling t : TELLING.values()) {
            if (t.player.equals(player.getUUID()) && t.line == -2 && t.askedAt >= 0 && t.answer == 0) {
                t.answer = yes ? 1 : -1;
                // Act on it on the next tick, not now.
                t.next = 0L;
                return null;
            }
        }
        return "Endrina isn't asking you anything right now";
    }

    private static String pick(RandomSource r, List<String> lines, String fallback) {
        // Falls back to the built-in line when the list is empty.
        return lines.isEmpty() ? fallback : lines.get(r.nextInt(lines.size()));
    }

    /** Command hook, starts one now instead of waiting for bedtime. */
    static String startNow(ServerPlayer player, @Nullable String storyId) {
        ServerLevel level = player.level();
        // Uses a 16-block radius, wider than the 8 used by the bedtime and rest checks, and takes
        // the first match.
        FEnderman endy = level.getEntitiesOfClass(FEnderman.class,
                player.getBoundingBox().inflate(16.0),
                e -> e.isEndy() && e.isTame() && e.isOwnedBy(player) && e.isAlive())
                .stream().findFirst().orElse(null);
        if (endy == null) {
            return "Needs your tamed Endrina within 16 blocks of you";
        }
        // A given id must name an existing story. Otherwise one is picked at random, passing
        // whether this is the Nether.
        BabyPlay.Story story = storyId != null ? BabyPlay.story(storyId)
                : BabyPlay.pickStory(level.getRandom(), false, level.dimension() == net.minecraft.world.level.Level.NETHER);
        if (story == null) {
            return storyId != null ? "No story called " + storyId : "No stories loaded";
        }
        // Replaces any running session of hers. The new one still begins with the ask, 10 ticks
        // from now.
        TELLING.put(endy.getUUID(), new Telling(level, endy.getUUID(), player.getUUID(), story, level.getGameTime() + 10L));
        return "Started endrina_story (" + story.id() + ")";
    }
}
