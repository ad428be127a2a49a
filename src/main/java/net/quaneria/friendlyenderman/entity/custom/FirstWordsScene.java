package net.quaneria.friendlyenderman.entity.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.Pronouns;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Endrina's scripted first conversation, owed once she reaches 25 trust: the player is
 * held in place while she talks, and reply wheels let the player answer her.
 */
public final class FirstWordsScene {
    private FirstWordsScene() {}

    /** Everything this conversation does to its Endrina. */
    public static final class State {
        public boolean done, pending;
        UUID player;
        List<Step> steps;
        /**
         * step is -1 while no scene runs. stepTick counts ticks within the current step.
         */
        int step = -1, stepTick;
        /**
         * Game time when the current spoken line and its tail are over.
         */
        long waitUntil;
        // where the player is held during the scene
        Vec3 lockPos;
        // where she stands during the scene
        Vec3 herPos;
        // game time the lead-in music started, 0 while none is running
        long musicAt;
        // start of the afterglow, 0 while none is running
        long afterAt;
        // her direction and distance from the held player
        Vec3 dir;
        double dist;
        // the reply wheel currently open (null if none) and the choices already taken per wheel, as bits
        String wheel;
        /**
         * Bit i set means choice i on that wheel is already taken.
         */
        final Map<String, Integer> masks = new HashMap<>();
        // no chosen name and a profile name with underscores or digits
        boolean special;
        // whether a piglin question was asked this conversation
        boolean askedPiglins;
        // game time the scene was completed
        long endedAt;

        /**
         * 600 ticks is 30 s. An endedAt of 0 means the scene never ended.
         */
        public boolean justEnded(long now) { return endedAt != 0 && now - endedAt < 600; }
        /** She is performing the scene. */
        public boolean active() { return step >= 0; }
    }

    /**
     * lead is the ticks before the line starts, and tail is the ticks after it ends. A null line
     * is a silent pause.
     */
    record Step(int phase, int lead, String line, int tail) {}

    /**
     * Phase numbers are compared by range in tick(), so their order matters.
     */
    public static final int NONE = 0, ARRIVE = 1, CHEEK = 2, KISS = 3, PULL_BACK = 4, CLASP_AWAY = 5,
        LOOK_DOWN = 6, CLASP_AWAY_2 = 7, CLASP_DOWN = 8, ARMS_DOWN = 9, YOU_SPEAK = 10,
        CHUCKLE = 11, HAND_TO_MOUTH = 12, AFTER_MOUTH = 13, END = 14, SHOULDER = 15,
        HEAD_AWAY = 16, HEAD_BACK = 17, HEART = 18;
    public static final int EYES_CLOSE_AT = 15, EYES_OPEN_AT = 8, NOD_FROM = 14, NOD_TO = 26,
        KISS_SOUND_AT = 30;

    /** Where she appears in front of the player. */
    public static final double DISTANCE = 1.38;
    public static final double TALK_DISTANCE = 2.1;
    // how far she moves per tick toward the wanted distance; CLOSE_DISTANCE is used in the SHOULDER phase
    public static final double STEP_BACK_SPEED = 0.06, CLOSE_DISTANCE = 1.5;
    /**
     * START_RANGE equals SAFE_RANGE.
     */
    public static final double SAFE_RANGE = 16.0;
    public static final double START_RANGE = SAFE_RANGE;
    public static final String ADVANCEMENT = "lost_in_translation";

    // ticks between the music starting and the scene starting
    public static final int MUSIC_LEAD_TICKS = 870;

    static final String LINE_1 = "H-Hey. Do you... understand me?";
    static final String LINE_2 = "I'm... glad it worked. I've heard rumors from other Enderers, and I didn't believe them at first.";
    static final String LINE_3 = "God. This is embarrassing. I'm sorry I caught you off guard, but I had to, so you can understand me.";
    static final String LINE_4 = "My name is {endrina}. What's yours?";
    public static final String YOUR_LINE = "My name is {name}";
    static final String LINE_5 = "{name}. Such a cute name, I like it.";
    static final String LINE_5_SPECIAL = "What's up with the underscores and numbers? Nonetheless, it sounds cute.";

    static final String LINE_KISS_1 = "A kiss is the only way my kind can share a tongue.";
    static final String LINE_KISS_2 = "So yes. That was a French kiss. I had to copy your tongue's dialect to speak your language.";
    static final String LINE_VOICE = "Is my voice... okay? What do I sound like to you?";
    static final String LINE_CAMP = "And... I should tell you something. Since the day we met at the camp, I've understood every word you said.";
    static final String LINE_THANKS_1 = "And I never thanked you. For the camp. For cutting the ropes.";
    static final String LINE_THANKS_2 = "Thank you.";
    static final String LINE_TALK_1 = "Now we can finally talk. Really talk.";
    static final String LINE_TALK_2 = "Is there anything you want to say?";

    static final String LINE_ELSE = "Anything else?";
    // used instead of LINE_ELSE after a piglin question was asked
    static final String LINE_ELSE_PIGLINS = "So, now that we've talked about them... anything else?";
    static final String LINE_WRECK = "Phew... well, that was a train wreck. I don't know where 'train' even comes from, but oh well.";
    static final String LINE_COOL = "Are we cool now?";
    static final String LINE_LAST = "So keep up and be a good {boy}... no, I mean, a good {man}... I... never mind.";
    // prefix: she says the line with the curt expression
    static final String SMIRK = "@smirk:";
    /** Length of the afterglow in ticks. */
    public static final int AFTER_TICKS = 1200;

    // reply wheels: each entry is the player's line, then her replies
    static final String[][] W1 = {
        {"What did you just do?",              "Something only my kind can do. Let me explain."},
        {"I understand you. Every word.",      "You do? ...Oh. Oh, good."},
        {"Did you just... kiss me?",           "That— it wasn't— ...Just listen, okay?"},
        {"Why would you do that without asking?", "I know. I know. Please, let me explain."}
    };
    static final String[][] W_VOICE = {
        {"Does mine sound strange to you?",       "Yours? It sounds... warm. Like it's always been in my head."},
        {"Like someone I've waited a long time to hear.", "...Don't say things like that. My face is already warm."},
        {"Squeakier than I expected.",            "Squeaky? I am NOT squeaky. ...Am I squeaky?"},
        {"Like anyone else.",                     "Oh. ...Good. I suppose that's the point."}
    };
    static final String[][] W_HEARD = {
        {"Everything? Even what I said to myself?", "Everything. The muttering. The counting. The little songs."},
        {"Then you know I was worried about you.",  "I know. Every time. ...That's why I wanted to answer you."},
        {"So you heard me talking to the chickens.", "Every word. The chickens didn't answer either. We had that in common."},
        {"You could've told me sooner.",            "How? I had no words you could understand. That's the whole point."}
    };
    /**
     * Every string after the first is a separate reply, said in order.
     */
    static final String[][] W_RESCUE = {
        {"Why were they keeping you?",
            "Pillagers are dangerous people. I don't know what made them go after Enderers.",
            "I was unlucky. They tricked me: one of them looked me in the eyes, so I chased them... all the way into their boat.",
            "I don't know how I got stuck in that boat. Glue, or something. But they kept me there.",
            "I wonder what they would have done to me if we'd reached what they called 'the mansion'."},
        {"I'd do it again. Every time.", "I know. That's why I stayed."},
        {"You owe me a lot of cookies.", "Cookies? You've been feeding me for weeks. I think we're even."},
        {"I just happened to be there.", "Maybe. But you didn't have to stay."}
    };
    /**
     * An entry with only the player's line gets no reply from her. The SMIRK prefix switches her
     * expression for that reply.
     */
    static final String[][] W_TOPIC = {
        {"I never thought enderers could speak. And what you say sounds foreign, I don't understand it. H-how is that possible?",
         "What, you thought only villagers, pillagers and piglins have their own language? Well, we speak too. Our language is just... very old."},
        {"Will you teach me your language?", "I was already going to. Lessons, every day. You'll hate them."},
        {"You know, I haven't kissed anyone since I got stuck in this world. So that was my first kiss... and it was with an enderman.",
         "It's enderer. 'Enderman' is for a male ender.",
         "@smirk:So... did you like it?"},
        {"No, that's all."}
    };
    static final String[][] W_PIGLIN = {
        {"Piglins have a language?", "Of course. Grunts, snorts, a lot of shouting. Most of it is about gold."},
        {"Can you speak piglin?",    "A little. Enough to say 'that's not your gold' and 'please stop chasing me'."},
        {"What do piglins say about enderers?", "Nothing nice. We don't care for gold, so they think we're strange. The feeling is mutual."},
        {"Never mind. Back to us."}
    };
    static final String[][] W_KISS = {
        {"Does it always feel like that?",      "How would I know? It was my first time too. ...Forget I said that."},
        {"I did. Honestly.",                    "...Oh. Good. I mean, good for the language."},
        {"It tasted like chorus fruit.",        "It did NOT. ...Did it?"},
        {"It was just for the language, right?", "Right. Just the language. ...Obviously."}
    };
    // replaces the third name choice when the player has a nick
    static final String[] W_NAME_JOKE_NICK = {
        "{name}. But you can call me {nick}.",
        "{nick}. Hm. ...I like {name} better. Maybe both."
    };
    /**
     * The second entry has no reply here because choose() supplies it.
     */
    static final String[][] W_NAME = {
        {"Why do you want to know my name?", "Because you know mine now. It's only fair."},
        {"My name is {name}."},
        {"{name}. Remember it, you'll be saying it a lot.", "{name}. ...I'll say it as often as I want."},
        {"{name}. That's all you need to know.", "{name}. ...Alright. That's a start."}
    };
    static final String[][] W_COOL = {
        {"Cool? What do you mean by cool?",  "It means we're... fine. Friends. Don't make me say it twice."},
        {"We're cool. More than cool.",      "...Good. Good."},
        {"Depends. Are you cool with me?",   "I've been cool with you since the camp, you dumbass. What's that supposed to mean?"},
        {"We'll see.",                       "'We'll see'? ...Fine. I'll take 'we'll see'."}
    };

    // schedule markers: @wheel:<id> opens a reply wheel and waits for the choice
    static final String WHEEL_STEP = "@wheel:";
    // @you:<text> shows the player's chosen line
    static final String YOU_STEP = "@you:";
    public static final String AFTER_SITUATION = "first_words_after";
    // afterglow ticks at which she says a line
    private static final int[] AFTER_LINES_AT = {240, 640, 1040};

    // players held by a running scene, with the Endrina running it
    private static final java.util.Map<UUID, FEnderman> LOCKED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * volatile, since it is written and read on different threads.
     */
    public static volatile boolean clientLocked;

    public static boolean isLocked(Player p) {
        // The client uses a flag kept elsewhere; the server checks the map.
        return p.level().isClientSide() ? clientLocked : lockedOnServer(p.getUUID());
    }

    private static boolean lockedOnServer(UUID id) {
        var e = LOCKED.get(id);
        if (e == null) return false;

        // a removed Endrina or a finished scene no longer holds the player
        if (e.isRemoved() || !e.firstWords.active() || !id.equals(e.firstWords.player)) {
            LOCKED.remove(id);
            return false;
        }
        return true;
    }

    private static final net.minecraft.resources.Identifier FREEZE =
        net.minecraft.resources.Identifier.fromNamespaceAndPath("friendlyenderman", "first_words_freeze");

    public static void register() {
        // neither the held player nor the Endrina in the scene takes damage
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, source, amount) ->
            (!(e instanceof Player p) || !lockedOnServer(p.getUUID()))
                && !(e instanceof FEnderman f && f.firstWords.active()));
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register(
            (h, s, srv) -> LOCKED.remove(h.getPlayer().getUUID()));

        // The map is static and outlives a stopped server, so it is emptied here.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(s -> LOCKED.clear());
        // a held player can't use or attack anything
        net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT.register(
            (p, l, h) -> isLocked(p) ? net.minecraft.world.InteractionResult.FAIL : net.minecraft.world.InteractionResult.PASS);
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register(
            (p, l, h, hit) -> isLocked(p) ? net.minecraft.world.InteractionResult.FAIL : net.minecraft.world.InteractionResult.PASS);
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register(
            (p, l, h, e, hit) -> isLocked(p) ? net.minecraft.world.InteractionResult.FAIL : net.minecraft.world.InteractionResult.PASS);
        net.fabricmc.fabric.api.event.player.AttackBlockCallback.EVENT.register(
            (p, l, h, pos, dir) -> isLocked(p) ? net.minecraft.world.InteractionResult.FAIL : net.minecraft.world.InteractionResult.PASS);
        net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.register(
            (p, l, h, e, hit) -> isLocked(p) ? net.minecraft.world.InteractionResult.FAIL : net.minecraft.world.InteractionResult.PASS);
    }

    /** At 25 trust the scene becomes owed; the music starts now if the owner is in her level. */
    public static void onTrust25(FEnderman e) {
        if (e.isEndy() && !e.firstWords.done) {
            e.firstWords.pending = true;
            // The music starts only if it is not already running and the owner stands in her
            // level. Otherwise tryStart starts it later.
            if (e.firstWords.musicAt == 0 && e.level() instanceof ServerLevel l
                    && e.getOwnerOnline() instanceof ServerPlayer p && p.level() == l) {
                startMusic(l, e, p);
            }
        }
    }

    /** Starts the owed scene once the music lead-in has run and the moment fits; force skips the waiting and checks. */
    public static void tryStart(ServerLevel level, FEnderman e, boolean ownerAsked) {
        var s = e.firstWords;
        // && binds tighter than ||, so this returns when a scene is running, or when the scene is
        // neither owed nor asked for by the owner.
        if (s.active() || !s.pending && !ownerAsked) return;
        // 870 ticks is 43.5 s at 20 ticks per second. This matches the debug message.
        boolean elapsed = s.musicAt > 0
            && level.getGameTime() >= s.musicAt + MUSIC_LEAD_TICKS;
        // checked every 10 ticks unless the lead-in just ran out
        if (!ownerAsked && !elapsed && e.tickCount % 10 != 0) return;
        if (!ownerAsked && s.musicAt == 0) {
            // no music yet: start it once the owner is in range
            if (e.getOwnerOnline() instanceof ServerPlayer p
                    && p.level() == level && p.distanceTo(e) <= SAFE_RANGE) {
                startMusic(level, e, p);
            }
            return;
        }
        if (!ownerAsked && !elapsed) return;
        if (!ownerAsked && !(e.getOwnerOnline() instanceof ServerPlayer)) {
            // owner gone: drop the music and wait for the next chance
            s.musicAt = 0;
            e.setSceneMusic(-1);
            return;
        }
        // These checks also apply when the owner asked. Only the ground, water and mob checks
        // below are skipped for them.
        if (!(e.getOwnerOnline() instanceof ServerPlayer player) || player.level() != level
                || player.isSpectator() || player.isSleeping() || player.isPassenger()
                || e.isPassenger() || e.isCaptive() || e.getTarget() != null
                || player.distanceTo(e) > SAFE_RANGE) return;
        // not while airborne, swimming, gliding or watched by a hostile mob
        if (!ownerAsked && (!player.onGround() || player.isInWater() || player.isInLava()
                || player.isFallFlying() || !level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(16),
                m -> m instanceof Enemy && !(m instanceof EnderMan) && m.isAlive()
                    && m.hasLineOfSight(player)).isEmpty())) return;
        Vec3 spot = spotInFront(level, e, player);
        // With no free spot, pending stays true and a later tick tries again.
        if (spot != null) start(level, e, player, spot);
    }

    /** A free spot with ground under it at DISTANCE from the player, tried ahead first, then to the sides, then behind. */
    private static Vec3 spotInFront(ServerLevel level, FEnderman e, ServerPlayer p) {
        for (int a : new int[]{0, 45, -45, 90, -90, 135, -135, 180}) {
            // Mth.DEG_TO_RAD is π/180, which turns yaw degrees into radians.
            var rv = (p.getYRot() + a) * Mth.DEG_TO_RAD;
            // Minecraft yaw faces along (-sin, cos). At yaw 0 the spot is 1.38 blocks toward +Z.
            var spot = p.position().add(-Math.sin(rv) * DISTANCE, 0, Math.cos(rv) * DISTANCE);
            var eIn = e.getType().getDimensions().makeBoundingBox(spot);
            // The spot must be free, and the box moved 0.25 down must collide, which means there
            // is ground under her.
            if (level.noCollision(e, eIn) && !level.noCollision(e, eIn.move(0, -0.25, 0))) return spot;
        }
        return null;
    }

    private static void start(ServerLevel l, FEnderman e, ServerPlayer p, Vec3 spot) {
        var s = e.firstWords; s.pending = false; s.musicAt = 0; s.player = p.getUUID(); s.lockPos = p.position();
        s.herPos = spot;
        var away = spot.subtract(p.position());
        // The direction is flattened and normalized, so dist alone sets how far she stands.
        s.dir = new Vec3(away.x, 0, away.z).normalize();
        s.dist = DISTANCE;

        s.steps = steps(p);
        // Special needs both no chosen name and a profile name with an underscore or a digit.
        s.special = !Pronouns.hasName(p) && p.getGameProfile().name().matches(".*[_0-9].*");
        s.wheel = null; s.masks.clear(); s.askedPiglins = false;
        s.step = 0; s.stepTick = 0; s.waitUntil = 0;
        // The player is registered as held before freezing, so isLocked blocks interactions from
        // this tick on.
        LOCKED.put(p.getUUID(), e);
        freeze(p, true);
        p.stopFallFlying();
        // Creative flight is switched off so that the hold position is not fought by flying.
        if (p.getAbilities().flying) { p.getAbilities().flying = false; p.onUpdateAbilities(); }
        // portal particles where she was, then where she appears
        l.sendParticles(ParticleTypes.PORTAL, e.getX(), e.getY() + 1.4, e.getZ(), 40, 0.3, 1.0, 0.3, 0.2);
        e.stopSpeechForScene(l);
        e.getNavigation().stop();
        e.teleportTo(spot.x, spot.y, spot.z);
        face(e, p);
        l.sendParticles(ParticleTypes.PORTAL, spot.x, spot.y + 1.4, spot.z, 60, 0.3, 1.0, 0.3, 0.2);
        l.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 1.0f, 1.0f);

        e.setScene(ARRIVE, p.getId());
    }

    /** Starts the scene music for the player; the scene follows MUSIC_LEAD_TICKS later. */
    public static void startMusic(ServerLevel l, FEnderman e, ServerPlayer player) {
        e.firstWords.musicAt = l.getGameTime();
        EndrinaSettings.debug("Endrina's first words: music starts for {}, the scene in 43.5 s", player.getName().getString());
        // reset first so the track restarts
        e.setSceneMusic(-1);
        e.setSceneMusic(player.getId());
    }

    /** Makes the scene owed again and starts the music; false if a scene runs or the owner isn't in this level. */
    public static boolean startWithMusic(ServerLevel level, FEnderman e) {
        var s = e.firstWords;
        if (s.active() || !(e.getOwnerOnline() instanceof ServerPlayer player)
                || player.level() != level) return false;
        // Clearing done lets a finished scene be played again.
        s.done = false;
        s.pending = true;
        startMusic(level, e, player);
        return true;
    }

    /**
     * The list must be mutable, because choose() inserts steps into it.
     */
    private static List<Step> steps(Player player) {
        List<Step> out = new ArrayList<>();
        // arrival and kiss, without lines
        out.add(new Step(ARRIVE, 50, null, 0));
        out.add(new Step(CHEEK, 30, null, 0));
        out.add(new Step(KISS, 55, null, 0));
        out.add(new Step(PULL_BACK, 30, null, 0));
        out.add(new Step(CLASP_AWAY, 80, LINE_1, 15));
        out.add(new Step(LOOK_DOWN, 0, "@wheel:w1", 0));
        out.add(new Step(CLASP_AWAY_2, 12, LINE_2, 10));
        out.add(new Step(CLASP_AWAY_2, 6, LINE_KISS_1, 10));
        out.add(new Step(CLASP_AWAY_2, 6, LINE_KISS_2, 15));
        out.add(new Step(CLASP_DOWN, 12, LINE_3, 15));
        out.add(new Step(ARMS_DOWN, 15, LINE_VOICE, 10));
        out.add(new Step(ARMS_DOWN, 0, "@wheel:voice", 0));
        out.add(new Step(ARMS_DOWN, 10, LINE_CAMP, 10));
        out.add(new Step(ARMS_DOWN, 0, "@wheel:heard", 0));
        out.add(new Step(LOOK_DOWN, 10, LINE_THANKS_1, 6));
        out.add(new Step(ARMS_DOWN, 6, LINE_THANKS_2, 10));
        out.add(new Step(ARMS_DOWN, 0, "@wheel:rescue", 0));
        out.add(new Step(SHOULDER, 30, LINE_TALK_1, 6));
        out.add(new Step(SHOULDER, 6, LINE_TALK_2, 10));
        out.add(new Step(YOU_SPEAK, 0, "@wheel:topic", 0));
        out.add(new Step(ARMS_DOWN, 12, LINE_4, 10));
        out.add(new Step(YOU_SPEAK, 0, "@wheel:name", 0));
        out.add(new Step(ARMS_DOWN, 12, LINE_WRECK, 10));
        out.add(new Step(HEAD_AWAY, 40, null, 0));
        out.add(new Step(HEAD_BACK, 100, null, 0));
        out.add(new Step(HEAD_BACK, 0, LINE_COOL, 10));
        out.add(new Step(HEAD_BACK, 0, "@wheel:cool", 0));
        out.add(new Step(YOU_SPEAK, 10, LINE_LAST, 20));
        out.add(new Step(END, 10, null, 0));
        return out;
    }

    public static void tick(ServerLevel l, FEnderman e) {
        var s = e.firstWords;
        ServerPlayer p = s.player == null ? null : l.getServer().getPlayerList().getPlayer(s.player);
        // A missing player or a dead participant ends the scene uncompleted, which leaves it owed.
        if (p == null || p.level() != l || !e.isAlive() || p.isDeadOrDying()) { finish(l, e, p, false); return; }

        int phase = s.steps.get(s.step).phase();
        // hold the player at the lock position
        if (p.position().distanceToSqr(s.lockPos) > 0.0025)
            p.connection.teleport(s.lockPos.x, s.lockPos.y, s.lockPos.z, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        e.getNavigation().stop();
        e.setTarget(null);
        // from CLASP_AWAY on she moves step by step to talking distance, closer in the SHOULDER phase
        double goal = phase == SHOULDER ? CLOSE_DISTANCE : TALK_DISTANCE;
        // Phases are compared by number, so every phase from CLASP_AWAY (5) up, including SHOULDER
        // and HEART, lets her drift toward the goal distance.
        if (phase >= CLASP_AWAY && Math.abs(s.dist - goal) > 0.001) {
            // She moves at most 0.06 per tick. Going from 1.38 to 2.1 is 0.72, which takes 12
            // ticks.
            double next = s.dist < goal ? Math.min(goal, s.dist + STEP_BACK_SPEED)
                                        : Math.max(goal, s.dist - STEP_BACK_SPEED);
            var spot = new Vec3(s.lockPos.x + s.dir.x * next, s.herPos.y, s.lockPos.z + s.dir.z * next);
            var ein = e.getType().getDimensions().makeBoundingBox(spot);
            if (l.noCollision(e, ein) && !l.noCollision(e, ein.move(0, -0.25, 0))) {
                s.herPos = spot;
                s.dist = next;
                e.setPos(spot.x, spot.y, spot.z);
            } else s.dist = goal; // no room: stay where she is
        }
        // More than 0.2 blocks off (0.04 squared) she is teleported. Drift above 0.01 blocks is
        // corrected with setPos instead.
        if (e.position().distanceToSqr(s.herPos) > 0.04) e.teleportTo(s.herPos.x, s.herPos.y, s.herPos.z);
        else if (e.position().distanceToSqr(s.herPos) > 0.0001) e.setPos(s.herPos.x, s.herPos.y, s.herPos.z);
        e.setDeltaMovement(Vec3.ZERO);
        face(e, p);

        Step step = s.steps.get(s.step);
        long now = l.getGameTime();
        // Phases 4..8 (PULL_BACK through CLASP_DOWN) keep her blushing.
        if (step.phase() >= PULL_BACK && step.phase() <= CLASP_DOWN) e.startBlush();
        // The kiss sound plays at tick 30 of the KISS step, whose lead is 55.
        if (step.phase() == KISS && s.stepTick == KISS_SOUND_AT) {
            l.playSound(null, e.getX(), e.getEyeY() - 0.8, e.getZ(), net.quaneria.friendlyenderman.entity.ModSounds.ENDY_KISS, SoundSource.NEUTRAL, 1.0f, 1.0f);
            l.sendParticles(ParticleTypes.HEART, (e.getX() + p.getX()) / 2, p.getEyeY() + 0.4, (e.getZ() + p.getZ()) / 2, 3, 0.2, 0.15, 0.2, 0.0);
        }
        // a wheel step opens once and then waits for choose()
        if (step.line() != null && step.line().startsWith(WHEEL_STEP)) {
            if (s.stepTick == 0) {
                s.wheel = step.line().substring(WHEEL_STEP.length());
                net.quaneria.friendlyenderman.network.HeartTalkPayload.send(p, net.quaneria.friendlyenderman.network.HeartTalkPayload.SCENE_WHEEL,
                    e.getId(), "", "", replies(p, s.wheel), s.masks.getOrDefault(s.wheel, 0), 0);
            }
            // stepTick is pinned at 1, so the wheel payload is sent only once and this step never
            // advances by itself. Only choose() moves past it.
            s.stepTick = 1; return;
        }
        if (step.line() != null && step.line().startsWith(YOU_STEP) && s.stepTick == 0) {
            String you = step.line().substring(YOU_STEP.length());
            net.quaneria.friendlyenderman.network.HeartTalkPayload.send(p, net.quaneria.friendlyenderman.network.HeartTalkPayload.SCENE_YOU,
                e.getId(), Pronouns.name(p), you, List.of(), 0, step.lead());
        }

        // her line is spoken once the lead has passed
        if (step.line() != null && !step.line().startsWith(YOU_STEP) && s.stepTick == step.lead()) {
            boolean expr = step.line().startsWith(SMIRK);
            String text = fill(expr ? step.line().substring(SMIRK.length()) : step.line(), p, e);
            if (expr) e.testExpression(Expression.CURT, 60);
            long spoken = net.quaneria.friendlyenderman.entity.EndyEvents.sayScene(l, e, p, text);
            // the step lasts as long as the line takes, plus its tail
            s.waitUntil = now + spoken + step.tail();
        }
        s.stepTick++;

        // A spoken line ends once the lead has passed and game time reaches waitUntil. A step with
        // no line, or a player's line, ends after lead ticks alone.
        boolean quiet = s.stepTick > step.lead() && (step.line() == null || now >= s.waitUntil);
        if (step.line() == null || step.line().startsWith(YOU_STEP)) quiet = s.stepTick >= step.lead();
        if (!quiet) return;

        s.step++; s.stepTick = 0;
        if (s.step >= s.steps.size()) { finish(l, e, p, true); return; }
        e.setScene(s.steps.get(s.step).phase(), p.getId());
    }

    /**
     * Fills in the player's name, nick and gendered words and her own name.
     */
    private static String fill(String line, Player player, FEnderman e) {
        int kind = Pronouns.of(player).kind();
        // Kind 2 gives boy/man, kind 1 gives girl/woman, and anything else gives kid/person.
        String young = kind == Pronouns.HE ? "boy" : kind == Pronouns.SHE ? "girl" : "kid";
        String person = kind == Pronouns.HE ? "man" : kind == Pronouns.SHE ? "woman" : "person";
        return line.replace("{name}", Pronouns.name(player)).replace("{nick}", Pronouns.nick(player))
                   .replace("{endrina}", e == null ? "Endrina" : e.getName().getString())
                   .replace("{boy}", young).replace("{man}", person);
    }

    /** Whether the player's nick differs from the name. */
    private static boolean hasNick(Player p) {
        return !Pronouns.nick(p).equals(Pronouns.name(p));
    }

    private static String[][] wheel(String topic) {
        return switch (topic) {
            case "w1"     -> W1;
            case "voice"  -> W_VOICE;
            case "heard"  -> W_HEARD;
            case "rescue" -> W_RESCUE;
            case "topic"  -> W_TOPIC;
            case "piglin" -> W_PIGLIN;
            case "kiss"   -> W_KISS;
            case "name"   -> W_NAME;
            // Any unknown id falls back to W_COOL, and so does "cool".
            default       -> W_COOL;
        };
    }

    /** The entry for a wheel choice; the third name choice becomes the nick joke when the player has a nick. */
    private static String[] pick(Player player, String topic, int choice) {
        // Only the third entry of the name wheel is swapped, and only when the nick differs from
        // the name.
        return topic.equals("name") && choice == 2 && hasNick(player) ? W_NAME_JOKE_NICK : wheel(topic)[choice];
    }

    /** The player's four lines for the wheel. */
    private static List<String> replies(Player player, String topic) {
        List<String> r = new ArrayList<>();
        // The wheel shows only each entry's first string. With no Endrina held for the player,
        // fill uses "Endrina" for her name.
        for (int i = 0; i < 4; i++) r.add(fill(pick(player, topic, i)[0], player, LOCKED.get(player.getUUID())));
        return r;
    }

    /** Asks for another topic and reopens the topic wheel, unless its first three topics are all taken. */
    private static void moreTopics(State s, List<Step> add, int yours, String ask) {
        // Bits 0..2 mark topics 0..2 as taken. Choice 3 never sets a bit, so 0b0111 (7) means
        // every real topic has been asked.
        if ((s.masks.getOrDefault("topic", 0) & 0b0111) == 0b0111) return;
        add.add(new Step(yours, 6, ask, 6));
        add.add(new Step(yours, 0, WHEEL_STEP + "topic", 0));
    }

    /** Handles the player's wheel choice (0..3): inserts the player's line, her reply and any follow-up wheel. */
    public static void choose(net.minecraft.server.level.ServerPlayer player, int choice) {
        var endy = LOCKED.get(player.getUUID());
        // The choice is used as a bit index into a 4-bit mask, so only 0..3 is accepted.
        if (endy == null || choice < 0 || choice > 3) return;
        var s = endy.firstWords;
        String topic = s.wheel;
        // ignore choices already taken on this wheel
        if (!s.active() || topic == null || (s.masks.getOrDefault(topic, 0) & (1 << choice)) != 0) return;
        // With the wheel cleared, a second choice that arrives before the next wheel opens is
        // ignored.
        s.wheel = null;
        int yours = s.steps.get(s.step).phase();

        String[] p = pick(player, topic, choice);
        String yourText = fill(p[0], player, endy);
        List<Step> add = new ArrayList<>();
        // phase for her reply
        int replyPhase = yours;
        // The third choice on the name, kiss and voice wheels makes her chuckle. Choices 1 and 2
        // on the cool wheel show a heart.
        if ((topic.equals("name") && choice == 2) || (topic.equals("kiss") && choice == 2)
                || (topic.equals("voice") && choice == 2)) replyPhase = CHUCKLE;
        else if (topic.equals("cool") && (choice == 1 || choice == 2)) replyPhase = HEART;
        // the player's line stays up longer the more words it has
        add.add(new Step(yours, 10 + yourText.split(" ").length * 5 + 20, YOU_STEP + yourText, 0));
        // The second name choice has no reply in W_NAME, so her reply comes from here. It is
        // LINE_5_SPECIAL after a hand-to-mouth pause when the profile name is special.
        if (topic.equals("name") && choice == 1) {
            if (s.special) {
                add.add(new Step(HAND_TO_MOUTH, 26, null, 0));
                add.add(new Step(AFTER_MOUTH, 6, LINE_5_SPECIAL, 20));
            } else add.add(new Step(CHUCKLE, 14, LINE_5, 20));
        } else {
            for (int i = 1; i < p.length; i++) {
                // All replies use the same phase. The first reply waits 8 ticks and later ones 4;
                // the last one is followed by 15 ticks and the others by 8.
                add.add(new Step(replyPhase, i == 1 ? 8 : 4, p[i], i == p.length - 1 ? 15 : 8));
            }
        }
        int mask = s.masks.getOrDefault(topic, 0);
        switch (topic) {
            case "topic" -> {
                // Choice 3 ("No, that's all") is not recorded and adds no follow-up, so the script
                // goes on to LINE_4.
                if (choice != 3) s.masks.put(topic, mask | (1 << choice));
                if (choice == 0) {
                    add.add(new Step(yours, 0, WHEEL_STEP + "piglin", 0));
                } else if (choice == 2) {
                    add.add(new Step(yours, 0, WHEEL_STEP + "kiss", 0));
                } else if (choice != 3) moreTopics(s, add, yours, LINE_ELSE);
            }
            case "piglin" -> {
                // 3 leaves the piglin questions
                if (choice == 3) moreTopics(s, add, yours, s.askedPiglins ? LINE_ELSE_PIGLINS : LINE_ELSE);
                else {
                    s.askedPiglins = true; s.masks.put(topic, mask | (1 << choice));
                    add.add(new Step(yours, 0, WHEEL_STEP + "piglin", 0));
                }
            }
            // Any kiss answer returns to the topics. The kiss wheel sets no mask, so it closes
            // after one choice.
            case "kiss" -> moreTopics(s, add, yours, LINE_ELSE);
            default -> {
                // the first choice reopens the same wheel without it
                if (choice == 0) {
                    s.masks.put(topic, mask | 0b0001);
                    add.add(new Step(yours, 0, WHEEL_STEP + topic, 0));
                }
            }
        }
        // The new steps go right after the wheel step, so follow-ups run before the rest of the
        // script. The step++ then moves onto the inserted player line.
        s.steps.addAll(s.step + 1, add);
        s.step++; s.stepTick = 0;
        endy.setScene(s.steps.get(s.step).phase(), player.getId());
    }

    /**
     * Ends the scene and frees the player; completed marks it done and awards the advancement, otherwise it stays owed.
     */
    private static void finish(ServerLevel l, FEnderman e, ServerPlayer p, boolean completed) {
        var s = e.firstWords;
        // finish runs for both completed and broken-off scenes.
        if (s.player != null) LOCKED.remove(s.player);
        if (p != null) freeze(p, false);
        s.step = -1; s.steps = null; s.player = null; s.wheel = null;
        e.setScene(NONE, -1);
        e.setSceneMusic(-1);
        if (completed) {
            s.done = true;
            s.endedAt = l.getGameTime();
            s.afterAt = s.endedAt;
            if (p != null) FEnderman.award(l, p, ADVANCEMENT);
        }
        else if (!s.done) s.pending = true;
    }

    /**
     * Runs the afterglow and says its lines on cue; returns false once it is over or not running.
     */
    public static boolean afterglow(ServerLevel l, FEnderman e) {
        var s = e.firstWords;
        if (s.afterAt == 0) return false;
        long t = l.getGameTime() - s.afterAt;
        // An elapsed time below zero or past AFTER_TICKS ends the afterglow and clears afterAt.
        if (t < 0 || t >= AFTER_TICKS) { s.afterAt = 0; return false; }
        for (int i = 0; i < AFTER_LINES_AT.length; i++)
            if (t == AFTER_LINES_AT[i]) net.quaneria.friendlyenderman.entity.EndyEvents.sayNow(l, e, AFTER_SITUATION, 1000 + i);
        return true;
    }

    /** Breaks off a running scene: frees the player, stops the music and leaves the scene owed if it was never completed. */
    public static void abort(FEnderman e) {
        var s = e.firstWords;
        if (!s.active()) return;
        if (s.player != null) {
            LOCKED.remove(s.player);
            if (e.level() instanceof ServerLevel l
                    && l.getServer().getPlayerList().getPlayer(s.player) instanceof ServerPlayer p) freeze(p, false);
        }
        s.step = -1; s.steps = null; s.player = null;
        if (!s.done) s.pending = true;
        // The music is reset, so a later start plays the lead-in again.
        s.musicAt = 0; e.setSceneMusic(-1);
    }

    private static void freeze(ServerPlayer player, boolean on) {
        for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) continue;
            // Any earlier freeze modifier is removed first, so freezing twice leaves one modifier
            // under this id rather than two.
            instance.removeModifier(FREEZE);
            // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by (1 - 1) = 0, so
            // movement speed and jump strength both drop to zero while the modifier is on.
            if (on) instance.addTransientModifier(new AttributeModifier(FREEZE, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void face(FEnderman e, Player player) {
        double dx = player.getX() - e.getX(), dz = player.getZ() - e.getZ();
        // atan2 measures from +X. Subtracting 90 gives Minecraft yaw: for a player due +Z,
        // atan2(1, 0) is 90°, which becomes yaw 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90;
        // The previous-tick rotations are set too, so the client does not interpolate a turn.
        e.setYRot(yaw); e.yRotO = yaw; e.setYBodyRot(yaw); e.setYHeadRot(yaw);
        e.yBodyRotO = yaw; e.yHeadRotO = yaw;
    }
}
