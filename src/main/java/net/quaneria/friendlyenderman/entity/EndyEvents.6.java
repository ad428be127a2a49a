package net.quaneria.friendlyenderman.entity;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.entity.speech.SecretBook;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.quaneria.friendlyenderman.entity.speech.SpeechTiming;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Endy's speech. Lines that want to be said join a per-owner queue; the
 * owner's tick loop speaks one line at a time.
 */
public final class EndyEvents {

    public static final List<String> VOICES = EndyDialogue.VOICES;

    private static boolean chatNext;
    private static final Map<UUID, FEnderman> ACTIVE = new HashMap<>();

    /**
     * A line waiting to be said, with where it is aimed - at an entity, or at a place.
     */
    record Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires,
                   int subject, @Nullable net.minecraft.world.phys.Vec3 at, int speaker, boolean force) {
        /** A line with no subject, place or other speaker. */
        Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires) {
            this(key, step, detail, memory, expires, -1, null, -1, false);
        }

        boolean urgent() {
            return EndyEvents.isUrgent(net.quaneria.friendlyenderman.entity.speech.Situations.resolve(key));
        }

        /** Survival warnings; these may cut in while she is speaking. */
        boolean danger() {
            return EndyEvents.isDanger(net.quaneria.friendlyenderman.entity.speech.Situations.resolve(key));
        }

        /** Small talk: a line from a light section that is not a danger. */
        boolean light() {
            net.quaneria.friendlyenderman.entity.speech.Situations.Situation sit =
                    net.quaneria.friendlyenderman.entity.speech.Situations.get(
                            net.quaneria.friendlyenderman.entity.speech.Situations.resolve(key));
            return sit != null && EndyEvents.LIGHT_SECTIONS.contains(sit.section()) && !danger();
        }

        /** A copy whose expiry moved - danger hold pushing the small talk's deadline. */
        Pending withExpires(long expires) {
            return new Pending(key, step, detail, memory, expires, subject, at, speaker, force);
        }
    }

    private static final Set<String> PLACE_FAMILIES;
    private static final Map<UUID, Long> JOINED;

    private static void onPlace(Player player, String key, String blockName) {
        FEnderman endy = endyOf(player);
        if (endy == null) {
            return;
        }
        State state = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // one shared timer across every place line
        Long any = state.lastPosted.get("place|any");
        long anyGap = net.quaneria.friendlyenderman.config.EndrinaSettings.scaleCooldown(400L);
        // The shared timer is ignored when it lies in the future (game time went backwards), so a
        // stale stamp cannot silence place lines for good.
        if (any != null && now - any < anyGap && now >= any) {
            return;
        }
        long gap = PLACE_FAMILIES.contains(key) ? 6000L : 0L;
        Long last = state.lastPosted.get(key);
        // Per-key cooldown is never under 3000 ticks before scaling: a place family waits
        // max(6000, 3000) = 6000, any other key 3000. The same now >= last guard applies.
        if (last != null && now - last < net.quaneria.friendlyenderman.config.EndrinaSettings.scaleCooldown(Math.max(gap, 3000L))
                && now >= last) {
            return;
        }
        // The shared timer is stamped before posting, so no other place line can start its gap in
        // the meantime.
        state.lastPosted.put("place|any", now);
        net.minecraft.world.phys.Vec3 look = player.getEyePosition().add(
                player.getLookAngle().scale(3.0));
        postAt(player, key, blockName, look, gap);
    }

    /** A building streak - counted from the player's own place events. */
    public static void onBlockPlaced(Player player) {
        FEnderman endy = endyOf(player);
        if (endy == null) {
            return;
        }
        State state = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // a streak is one sitting: five quiet minutes close it
        if (now - state.lastPlaceAt > 6000L || now < state.lastPlaceAt) {
            state.placed = 0;
        }
        state.lastPlaceAt = now;
        state.placed++;
        // she speaks only at milestone counts
        if (state.placed == 64 || state.placed == 256 || state.placed == 1024 || state.placed == 4096) {
            post(player, "building", 1L);
        }
    }

    public static void onStartSleeping(Player player) {
        onStartSleeping(player, null);
    }

    /** Bed entry. A straw bed gets its own line. */
    public static void onStartSleeping(Player player, @Nullable net.minecraft.core.BlockPos bed) {
        FEnderman endy = endyOf(player);
        if (endy == null || !(endy.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        // Only the registry path is compared, so a straw_bed from any namespace matches.
        if (bed != null && net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(bed).getBlock()).getPath().equals("straw_bed")) {
            State state = endy.getEndyEvents();
            state.sleptTonight = true;
            state.sleepStartClock = level.getOverworldClockTime();
            post(player, "sleep_straw_bed", 0, null, "mem_first_night", 1200L);
            return;
        }
        State state = endy.getEndyEvents();
        state.sleptTonight = true;
        state.sleepStartClock = level.getOverworldClockTime();
        // a night's sleep ends the no-sleep chain
        state.chainCount.remove("no_sleep");
        post(player, "sleep", 0, null, "mem_first_night", 1200L);
    }

    /** Situation ids that count as serious talk. */
    static boolean seriousName(String id) {
        // Prefix tests match whole families, so any id starting with "hurt" or "death" counts.
        return id.startsWith("hurt")
                || id.startsWith("death")
                || id.startsWith("trust_")
                || id.startsWith("relief_")
                || id.startsWith("mem_first")
                || id.equals("low_health")
                || id.equals("on_fire")
                || id.equals("in_lava")
                || id.equals("drowning")
                || id.equals("fall_far")
                || id.equals("starving")
                || id.equals("poisoned")
                || id.equals("creeper_close")
                || id.equals("totem_used")
                || id.equals("hit_by_you")
                || id.equals("chat_how_hurt");
    }

    /** Waking up. A night actually skipped gets a line, shared if she slept too. */
    public static void onStopSleeping(Player player) {
        FEnderman endy = endyOf(player);
        if (endy == null || !(endy.level() instanceof ServerLevel level)) {
            return;
        }
        State state = endy.getEndyEvents();
        long clock = level.getOverworldClockTime();
        // A negative start means no sleep was recorded. More than 2000 clock ticks since bed
        // counts as a skipped night.
        if (state.sleepStartClock >= 0L && clock - state.sleepStartClock > 2000L) {
            // For example, clock 50000 gives day 2 and time of day 2000.
            state.lastDay = clock / 24000L;
            state.lastTimeOfDay = clock % 24000L;
            // && binds tighter than ||: she counts as sleeping together if asleep now or asleep
            // within the last 200 ticks.
            boolean together = endy.sleepMem.sleeping
                    || endy.isSleeping()
                    || endy.sleepMem.lastAsleep >= 0L && level.getGameTime() - endy.sleepMem.lastAsleep < 200L;
            post(player, together ? "skip_night_together" : "skip_night");
        }
        state.lastClock = clock;
        state.wokeAt = level.getGameTime();
        // Cleared so a second wake-up without a new bed entry cannot post the skip line again.
        state.sleepStartClock = -1L;
    }

    public static void toggleMute(ServerLevel level, FEnderman endy, Player player) {
        State state = endy.getEndyEvents();
        state.muted = !state.muted;
        // Muting or unmuting drops every queued line; the reply itself is spoken directly, not
        // queued.
        state.pending.clear();
        String reply = state.muted ? "\u2026Fine. I'll be quiet." : "Hm. I can talk again?";
        String voice = state.muted ? "guard" : "playful";
        speak(level, endy, player, reply, voice, true);
    }

    /** Base blip pitch for each voice. */
    private static float pitch(String voice) {
        return switch (voice) {
            case "shy" -> 1.9F;
            case "playful" -> 1.75F;
            case "curious" -> 1.7F;
            case "personal" -> 1.55F;
            case "facts" -> 1.45F;
            case "legend" -> 1.3F;
            case "guard" -> 1.2F;
            default -> 1.5F;
        };
    }

    public static void speak(ServerLevel level, FEnderman endy, @Nullable Player owner, String text, String voice,
                             boolean event) {
        // An unknown voice gives index -1, which is clamped to the first voice.
        int mood = Math.max(0, VOICES.indexOf(voice));
        Situations.Line line = new Situations.Line(text, 10, mood, 0);
        int subject = owner == null ? -1 : owner.getId();
        speakLine(level, endy, owner, endy, text, line, false, 11163135, subject, null);
    }

    /** Starts a line: schedules blips and subtitles, and sends it to chat when asked. */
    private static void speakLine(ServerLevel level, FEnderman endy, @Nullable Player owner, Entity speaker,
                                  String text, Situations.Line line, boolean ender, int color, int subject,
                                  @Nullable Vec3 at) {
        State state = endy.getEndyEvents();
        // The previous line is cut first: its subtitle and blip stop, and course awards still due
        // are granted. This also resets replyTo and replyDone.
        stopSpeech(level, endy, state);
        long now = level.getGameTime();
        SpeechTiming.Schedule schedule = SpeechTiming.of(text);
        state.schedule = schedule;
        state.speechStart = now;
        state.nextBlip = 0;
        state.nextPart = 0;
        state.talking = true;
        // -1 means Endy herself; speaker() resolves any other id through the level.
        state.speakerId = speaker == endy ? -1 : speaker.getId();
        state.subjectId = subject;
        state.subjectPos = at;
        state.speechVoice = line.moodName();
        state.speechColor = color;
        state.speechEnder = ender;
        state.lastSpokeAt = now;
        // Ten ticks of slack after the last scheduled sound.
        state.busyUntil = now + schedule.end() + 10L;
        // Pause after the line, 20 to 40 ticks.
        state.gap = 20L + endy.getRandom().nextInt(21);
        if (speaker instanceof FEnderman talker) {
            talker.setSpeaking(true, line.mood(), line.gesture());
        }
        Component name = speaker.getDisplayName();
        if (speaker == endy && endy.getCustomName() == null) {
            name = Component.literal("Endrina");
        }
        MutableComponent body = EnderText.mixed(text, ender);
        Component message = Component.empty()
                .append(name.copy())
                .append(": ")
                .append(body)
                .withColor(color);
        // A set, so an owner who is also within 16 blocks gets the chat message once. The owner
        // hears from up to 32 blocks.
        Set<ServerPlayer> listeners = new HashSet<>();
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceTo(speaker) <= 16.0) {
                listeners.add(nearby);
            }
        }
        if (owner instanceof ServerPlayer serverOwner
                && serverOwner.level() == level && serverOwner.distanceTo(speaker) <= 32.0) {
            listeners.add(serverOwner);
        }
        // chatNext is static and one-shot: it is cleared after any Endy's next line. Without it,
        // only lines with a lesson reach chat; the rest are subtitles only.
        boolean toChat = chatNext || EnderText.hasLesson(text);
        chatNext = false;
        if (toChat) {
            for (ServerPlayer listener : listeners) {
                listener.sendSystemMessage(message);
            }
        }
    }

    /** Speaks a scene line in the shy voice; returns how long she will be busy with it. */
    public static long sayScene(ServerLevel level, FEnderman endy, Player owner, String text) {
        State state = endy.getEndyEvents();
        int shy = Math.max(0, EndyDialogue.VOICES.indexOf("shy"));
        Situations.Line line = new Situations.Line(text, 10, shy, 0);
        speakLine(level, endy, owner, endy, text, line, false, 11163135, owner.getId(), null);
        // Ticks until busyUntil, that is the schedule's end plus 10.
        return state.busyUntil - level.getGameTime();
    }

    public static void stopSpeaking(ServerLevel level, FEnderman endy) {
        stopSpeech(level, endy, endy.getEndyEvents());
        endy.getEndyEvents().pending.clear();
    }

    private static @Nullable Entity speaker(ServerLevel level, FEnderman endy, State state) {
        if (state.speakerId < 0) {
            return endy;
        }
        return level.getEntity(state.speakerId);
    }

    private static void stopSpeech(ServerLevel level, FEnderman endy, State state) {
        // Runs before the schedule check, so courses are awarded even when no line is in progress.
        if (state.courseAwardAfter > 0 && endy.getOwnerOnline() instanceof ServerPlayer sp) {
            finishCourses(level, state, sp);
        }
        if (state.schedule == null) {
            return;
        }
        Entity speaker = speaker(level, endy, state);
        if (speaker instanceof FEnderman talker) {
            talker.setSpeaking(false, -1, 0);
            talker.setSubtitle(Component.empty());
        }
        if (state.blipPlaying) {
            stopBlip(level, speaker != null ? speaker : endy, state);
        }
        state.schedule = null;
        state.talking = false;
        state.replyTo = -1;
        state.replyDone = false;
    }

    /** Advances the line being spoken: gaze, subtitles, voice blips, and the end of the line. */
    public static void blipTick(ServerLevel level, FEnderman endy) {
        State state = endy.getEndyEvents();
        SpeechTiming.Schedule schedule = state.schedule;
        if (schedule == null) {
            return;
        }
        Entity speaker = speaker(level, endy, state);
        if (speaker == null || !speaker.isAlive()) {
            stopSpeech(level, endy, state);
            return;
        }
        long t = level.getGameTime() - state.speechStart;
        // Game time went backwards; the line is abandoned, not replayed.
        if (t < 0L) {
            stopSpeech(level, endy, state);
            return;
        }
        // Another speaker and Endy face each other. Otherwise she looks at the living subject, or
        // else at the place.
        if (state.talking) {
            if (speaker != endy) {
                endy.getLookControl().setLookAt(speaker, 30.0F, 30.0F);
                if (speaker instanceof Mob mob) {
                    mob.getLookControl().setLookAt(endy, 30.0F, 30.0F);
                }
            } else if (lookTarget(level, state.subjectId) != null) {
                endy.getLookControl().setLookAt(lookTarget(level, state.subjectId), 30.0F, 30.0F);
            } else if (state.subjectPos != null) {
                endy.getLookControl().setLookAt(state.subjectPos.x, state.subjectPos.y, state.subjectPos.z);
            }
        }
        // Loops catch up on several parts at once after a skipped tick; only the last part stays
        // as subtitle.
        while (state.nextPart < schedule.parts().size()
                && schedule.parts().get(state.nextPart).start() <= t) {
            String part = schedule.parts().get(state.nextPart).text();
            EndrinaSettings.debug("{} says{}: {}", speaker.getName().getString(),
                    state.speechEnder ? " (in Ender)" : "", part);
            if (speaker instanceof FEnderman talker) {
                MutableComponent subtitle = EnderText.mixed(part, state.speechEnder);
                talker.setSubtitle(subtitle.withColor(state.speechColor));
            }
            state.nextPart++;
        }
        while (state.nextBlip < schedule.blips().length && schedule.blips()[state.nextBlip] <= t) {
            // The previous blip is stopped so blips never overlap.
            if (state.blipPlaying) {
                stopBlip(level, speaker, state);
            }
            // other speakers get a lower, fixed base pitch
            float base = state.speakerId < 0 ? pitch(state.speechVoice) : 0.9F;
            float jitter = (endy.getRandom().nextFloat() - 0.5F) * 0.25F;
            // Jitter is within ±0.125, and the result is kept in 0.5..2.0: shy 1.9 + 0.125 = 2.025
            // becomes 2.0.
            float blipPitch = Math.max(0.5F, Math.min(2.0F, base + jitter));
            level.playSound(null, speaker.getX(), speaker.getEyeY(), speaker.getZ(), SoundEvents.ENDERMAN_AMBIENT,
                    SoundSource.VOICE, 0.45F, blipPitch);
            state.blipPlaying = true;
            state.nextBlip++;
        }
        // Talking ends at end(), but the subtitle stays until clearAt().
        if (state.talking && t >= schedule.end()) {
            state.talking = false;
            if (speaker instanceof FEnderman talker) {
                talker.setSpeaking(false, -1, 0);
            }
            if (state.courseAwardAfter > 0 && endy.getOwnerOnline() instanceof ServerPlayer sp) {
                finishCourses(level, state, sp);
            }
        }
        if (t >= schedule.clearAt()) {
            // Read before stopSpeech, which resets both fields.
            int replyTo = state.replyTo;
            boolean replyDone = state.replyDone;
            stopSpeech(level, endy, state);
            Player owner = endy.getOwnerPlayer();
            long now = level.getGameTime();
            Entity other = lookTarget(level, replyTo);
            // a conversation partner answers next; otherwise she sometimes remarks about you
            if (owner != null && other != null) {
                // The partner speaks next with Endy as subject; the reply is dropped if not said
                // within 200 ticks.
                state.pending.add(new Pending("ender_reply", 0, null, null, now + 200L, endy.getId(), null,
                        other.getId(), false));
            } else if (owner != null && replyDone && endy.getRandom().nextInt(3) == 0) {
                state.pending.add(new Pending("ender_about_you", 0, null, null, now + 200L, owner.getId(), null,
                        -1, false));
            }
        }
    }

    private static @Nullable Entity lookTarget(ServerLevel level, int id) {
        if (id < 0) {
            return null;
        }
        Entity target = level.getEntity(id);
        if (target == null || !target.isAlive()) {
            return null;
        }
        return target;
    }

    private static void stopBlip(ServerLevel level, Entity speaker, State state) {
        state.blipPlaying = false;
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(SoundEvents.ENDERMAN_AMBIENT.location(),
                SoundSource.VOICE);
        // The stop packet reaches players within 32 blocks, wider than the 16-block chat radius.
        // It stops every enderman ambient sound in the voice source for them.
        for (ServerPlayer listener : level.players()) {
            if (listener.distanceTo(speaker) <= 32.0) {
                listener.connection.send(packet);
            }
        }
    }

    /** Once a second: watches, queues and speaks. Returns true when a line was started. */
    public static boolean tick(ServerLevel level, FEnderman endy, long freedAt, int trust, long mobLineAt) {
        // Runs on one tick in 20; other ticks return false at once.
        if (endy.tickCount % 20 != 0) {
            return false;
        }
        Player owner = endy.getOwnerPlayer();
        if (owner == null) {
            return false;
        }
        // Keyed by owner, so the latest ticking Endy for that owner replaces any earlier one.
        ACTIVE.put(owner.getUUID(), endy);
        State s = endy.getEndyEvents();
        long now = level.getGameTime();
        // after a login: queued thoughts are dropped and she keeps quiet for a moment
        if (JOINED.remove(owner.getUUID()) != null) {
            s.pending.clear();
            s.quietUntil = now + 400L;
            s.lastIdleAt = now;
            if (owner.level() == level && owner.distanceTo(endy) <= 16.0) {
                postAbout(owner, "welcome_back", owner, 0L);
            }
        }
        if (s.firstSeenAt < 0L) {
            s.firstSeenAt = now;
        }
        // full trust: the secret book, once, while she is close
        if (trust >= 100
                && owner instanceof ServerPlayer sp
                && near(endy, owner) && !s.isMuted()
                && !s.said.containsKey("flag:secret_book_100")
                && SecretBook.count(s.said) > 0) {
            // The flag is stamped before giving the book, so it is given at most once. It is
            // skipped while SecretBook has nothing to give.
            s.said.put("flag:secret_book_100", level.getOverworldClockTime());
            SecretBook.give(sp, s.said, endy.getCustomName() != null
                    ? endy.getCustomName().getString() : "Endrina");
            post(owner, "secret_book", 1L);
        }
        if (owner instanceof ServerPlayer && near(endy, owner) && !s.isMuted()) {
            dates(level, s, owner, freedAt);
        }
        if (owner instanceof ServerPlayer serverOwner && !owner.isSpectator()) {
            watchWorld(level, endy, s, serverOwner);
            watchEndy(level, endy, s, serverOwner, now);
            if (owner.level() == level) {
                watchOwner(level, endy, s, serverOwner);
            }
        }
        if (inDanger(level, owner)) {
            // Danger lasts 200 ticks past the last tick it was seen; dangerSince keeps its first
            // tick.
            s.dangerUntil = now + 200L;
            if (s.dangerSince < 0L) {
                s.dangerSince = now;
            }
        } else if (s.dangerSince >= 0L && now >= s.dangerUntil) {
            // the danger is over: small talk gets back the time it spent waiting
            long held = Math.min(now - s.dangerSince, 1200L);
            for (int i = 0; i < s.pending.size(); i++) {
                Pending p = s.pending.get(i);
                if (p.light()) {
                    s.pending.set(i, p.withExpires(p.expires() + held));
                }
            }
            s.dangerSince = -1L;
        }
        // while danger holds, light lines wait instead of expiring
        boolean hold = now < s.dangerUntil && now >= s.dangerUntil - 200L - 72000L;
        // Expired lines go, except light lines while danger holds.
        s.pending.removeIf(p -> now > p.expires() && (!hold || !p.light()));
        // Mute and the other guards come before pain lines, so nothing is said while they apply.
        if (s.isMuted() || endy.isCaptive() || endy.isKissing() || owner.isSpectator() || HeartTalks.busy(owner)) {
            return false;
        }
        boolean ownerHere = owner.level() == level && owner.distanceTo(endy) <= 32.0;
        if (!ownerHere) {
            return false;
        }
        // pain lines go first, whatever else is happening
        Iterator<Pending> painIt = s.pending.iterator();
        while (painIt.hasNext()) {
            Pending p = painIt.next();
            if (isPain(Situations.resolve(p.key()))) {
                painIt.remove();
                if (say(level, endy, s, owner, p, freedAt, trust)) {
                    return true;
                }
            }
        }
        // busyUntil counts only while time has not gone back past lastSpokeAt.
        boolean busy = s.schedule != null || now < s.busyUntil && now >= s.lastSpokeAt;
        // A danger line may cut in, but never over another danger or pain line.
        if (busy && !isDanger(s.speakingKey) && !isPain(s.speakingKey)) {
            Iterator<Pending> cutIn = s.pending.iterator();
            while (cutIn.hasNext()) {
                Pending p = cutIn.next();
                if (p.danger()) {
                    cutIn.remove();
                    if (say(level, endy, s, owner, p, freedAt, trust)) {
                        return true;
                    }
                }
            }
        }
        if (busy) {
            return false;
        }
        Iterator<Pending> dangerIt = s.pending.iterator();
        while (dangerIt.hasNext()) {
            Pending p = dangerIt.next();
            if (p.danger()) {
                dangerIt.remove();
                if (say(level, endy, s, owner, p, freedAt, trust)) {
                    return true;
                }
            }
        }
        Iterator<Pending> urgentIt = s.pending.iterator();
        while (urgentIt.hasNext()) {
            Pending p = urgentIt.next();
            if (p.urgent()) {
                urgentIt.remove();
                if (say(level, endy, s, owner, p, freedAt, trust)) {
                    return true;
                }
            }
        }
        // riding stretches the pause between lines
        long readyAt = s.busyUntil + Math.max(60L, s.gap * (owner.isPassenger() ? 2L : 1L))
                + (owner.isPassenger() ? 200L : 0L);
        // lastSpokeAt 0 means she has never spoken.
        boolean ready = s.lastSpokeAt == 0L || now >= readyAt || now < s.lastSpokeAt;
        if (!ready) {
            return false;
        }
        // serious lines before small talk; in each, lines about to expire first, then newest first
        for (int tier = 0; tier < 2; tier++) {
            boolean lightTier = tier == 1;
            // While danger holds, small talk is not even tried.
            if (lightTier && hold) {
                break;
            }
            Iterator<Pending> soonIt = s.pending.iterator();
            while (soonIt.hasNext()) {
                Pending p = soonIt.next();
                // Lines within 200 ticks of expiry.
                if (p.light() == lightTier && p.expires() - now <= 200L) {
                    soonIt.remove();
                    if (say(level, endy, s, owner, p, freedAt, trust)) {
                        return true;
                    }
                }
            }
            for (int i = s.pending.size() - 1; i >= 0; i--) {
                Pending p = s.pending.get(i);
                if (p.light() == lightTier) {
                    s.pending.remove(i);
                    if (say(level, endy, s, owner, p, freedAt, trust)) {
                        return true;
                    }
                    // say() may add or remove queued lines; clamping keeps i in range before the
                    // next i--.
                    i = Math.min(i, s.pending.size());
                }
            }
        }
        if (hold || WildReactManager.upsetNear(level, endy) || now < s.quietUntil) {
            return false;
        }
        if (teachCourse(level, endy, s, owner, trust, now)) {
            return true;
        }
        if (s.lastIdleAt == 0L || now < s.lastIdleAt) {
            // Sets the first guaranteed slot one minute ahead: now - 2400 reaches 3600 ticks after
            // 1200 more ticks.
            s.lastIdleAt = now - 3600L + 1200L;
        }
        // a guaranteed idle slot after a long silence, otherwise a quietness-scaled roll
        boolean slot = now - s.lastIdleAt >= 3600L && now >= s.busyUntil && s.schedule == null;
        if (!slot && (!s.isIdle(now, idleTicks(endy))
                || endy.getRandom().nextInt(Math.max(1, Math.round(8.0F * quietness(trust)))) != 0)) {
            return false;
        }
        if (idleTalk(level, endy, s, owner, freedAt, trust, now)) {
            // Stamped only when an idle line actually started.
            s.lastIdleAt = now;
            return true;
        }
        return false;
    }
}
