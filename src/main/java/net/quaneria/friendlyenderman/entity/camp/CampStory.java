/*
 * Runs a scripted pillager camp on the server: it reads speech lines and dialogue from a JSON
 * resource, sorts tagged, named pillagers into guards and their captain Rusk, and drives each
 * captain's camp from the overworld tick. Per-captain runtime data lives in an in-memory Camp
 * keyed by the captain's UUID, while his story state is kept as a prefixed entity tag and his
 * outcome is handed to CampManager. Fabric hooks installed by register() intercept damage, deaths,
 * boat attacks and fence breaking, so the captain cannot die early, guard deaths queue delayed
 * reactions, and the captive stays locked until an ending. The captain moves from WATCH to TALK,
 * then either to LEAVING (spared) or to FIGHT, FINAL and then LEAVING or KILLABLE, with NpcTalk
 * conversation wheels choosing each branch. register() performs the first load, so the lines are
 * empty until it runs.
 */
package net.quaneria.friendlyenderman.entity.camp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.quaneria.friendlyenderman.network.NpcAnimPayload;
import net.quaneria.friendlyenderman.npc.NpcTalk;
import net.quaneria.friendlyenderman.npc.Voice;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The pillager camp story.
 *
 * Four named guards (Grizzle, Snitch, Mott, Varrick) chatter, spot the
 * player and fight. Their captain Rusk talks with the player once the
 * guards are gone, can be fought as a boss, and ends up spared (before
 * or after the fight) or killed.
 *
 * All the words live in camp_story.json. Lines are sampled with
 * repeat-avoidance and kept per pillager.
 */
public final class CampStory {

    /**
     * Classpath resource path, opened through getResourceAsStream; the leading slash makes it
     * absolute, not relative to this package.
     */
    public static final String FILE = "/data/friendlyenderman/camp_story.json";

    /**
     * Custom names that mark a tagged pillager as part of the story; any other name excludes him
     * from isStory even with the camp tag.
     */
    public static final Set<String> NAMES = Set.of("Grizzle", "Snitch", "Mott", "Varrick", "Rusk");

    /**
     * The captain's custom name; it also keys his lines in the JSON and the speaker column of
     * scripted rounds.
     */
    public static final String RUSK = "Rusk";

    /** Tag set on every story pillager once the camp is alarmed. */
    public static final String ALARM = "friendlyenderman.camp_alarm";

    // Rusk's state, stored as a tag on the entity itself.
    public static final String STATE_TAG = "friendlyenderman.rusk_state:";
    /**
     * Story states, written as the numeric suffix of STATE_TAG. WATCH is also the fallback
     * whenever the tag is missing or unreadable.
     */
    public static final int WATCH = 0;
    /**
     * Set while the opening conversation is open; reverts to WATCH if the player closes it without
     * choosing.
     */
    public static final int TALK = 1;
    /**
     * The boss fight; only here does damage reach him, and the health floor of 2 sends him to
     * FINAL.
     */
    public static final int FIGHT = 2;
    /**
     * Beaten and kneeling, waiting for the final conversation choice.
     */
    public static final int FINAL = 3;
    /**
     * The only state in which damage and death are allowed; tickCamp kills him KILL_DELAY ticks
     * after entering it.
     */
    public static final int KILLABLE = 4;
    /**
     * Walking away after being spared, until leave() discards him.
     */
    public static final int LEAVING = 5;

    /** Rusk's outcome, as stored by CampManager. */
    public static final int NONE = 0;
    /**
     * Outcome codes passed to CampManager.setRuskOutcome; leave() reads SPARED_AFTER back to
     * choose the limping walk.
     */
    public static final int SPARED_BEFORE = 1;
    public static final int SPARED_AFTER = 2;
    public static final int KILLED = 3;

    /** A guard spots a player in sight within this distance. */
    public static final double SPOT_RANGE = 6.0;
    /**
     * Range for speech bubbles and their voice, and the half-width of the box around each player
     * in which tick() looks for captains.
     */
    public static final double HEAR_RANGE = 72.0;
    /**
     * Ticks the guards must stay gone before the captain opens a conversation.
     */
    public static final int TALK_DELAY = 300;
    /** Reach for chat lines and for picking a player to talk to. */
    public static final double TALK_REACH = 32.0;

    /**
     * Max and current health set when the fight starts; the rage threshold is half of it (36) and
     * the spoken thresholds are 54 and 18.
     */
    public static final float BOSS_HEALTH = 72.0F;
    /**
     * Attack damage while calm; the charge hit and the slash both read this attribute, so before
     * rage they deal this value.
     */
    public static final double BOSS_DAMAGE = 0.0;
    /**
     * Ticks between becoming killable and the forced kill.
     */
    public static final int KILL_DELAY = 200;

    /**
     * Multiplier applied once to the base movement speed on rage, so a base of 0.35 becomes 0.385.
     */
    public static final double RAGE_SPEED = 1.1;
    /**
     * Attack damage set on rage, replacing BOSS_DAMAGE rather than adding to it.
     */
    public static final double RAGE_DAMAGE = 1.0;
    /**
     * Navigation speed used during the 40-tick charge.
     */
    public static final double CHARGE_SPEED = 1.4;
    /**
     * Fraction of the attack damage dealt by the slash sweep; with RAGE_DAMAGE 1.0 each entity hit
     * takes 0.6.
     */
    public static final double SLASH_SHARE = 0.6;
    /** Rusk despawns after walking this far away. */
    public static final double LEAVE_DISTANCE = 32.0;

    // -- lines (loaded from camp_story.json) ---------------------------

    /** pillager name -> category -> lines. */
    private static final Map<String, Map<String, List<String>>> LINES = new HashMap<>();
    /** A scripted round, and the names that must be gone for it to play. */
    private record Conv(List<String[]> lines, List<String> dead) {}
    /**
     * Every scripted round from the JSON; chatter() filters them by who is present and who must be
     * gone.
     */
    private static final List<Conv> CONVERSATIONS = new ArrayList<>();
    /**
     * The captain's script object; stays null if the file is missing or fails before it, and every
     * reader then falls back to empty lists or strings.
     */
    private static @Nullable JsonObject script;

    /**
     * Fills LINES, CONVERSATIONS and script from the resource. The expected shape is "pillagers"
     * mapping name to category to a string array, "conversations" as an array of objects with
     * "lines" (pairs of speaker and text) and "dead" names, and a "rusk" object.
     */
    private static void load() {
        // try-with-resources closes the stream, which also covers the reader wrapped around it.
        try (InputStream in = CampStory.class.getResourceAsStream(FILE)) {
            // A missing resource is only logged; the maps stay empty, so every lines() lookup
            // returns an empty list and speech is skipped.
            if (in == null) {
                FriendlyEnderman.LOGGER.warn("Camp story lines missing: {}", FILE);
                return;
            }
            // UTF-8 is named explicitly so accented text reads the same on every platform default
            // charset.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject pills = root.getAsJsonObject("pillagers");
            for (String name : pills.keySet()) {
                Map<String, List<String>> cats = new HashMap<>();
                JsonObject o = pills.getAsJsonObject(name);
                // Every key of a pillager's object becomes a category, so new categories need only
                // JSON, not code.
                for (String cat : o.keySet()) cats.put(cat, strings(o.getAsJsonArray(cat)));
                LINES.put(name, cats);
            }
            // Each round keeps its lines in file order; chatter() plays them back in this order
            // through a queue.
            for (JsonElement c : root.getAsJsonArray("conversations")) {
                List<String[]> conv = new ArrayList<>();
                for (JsonElement l : c.getAsJsonObject().getAsJsonArray("lines")) {
                    JsonArray a = l.getAsJsonArray();
                    // Only the first two elements of a line are read: speaker name, then text.
                    conv.add(new String[]{a.get(0).getAsString(), a.get(1).getAsString()});
                }
                JsonObject co = c.getAsJsonObject();
                // A missing "dead" array becomes an empty list, so the round has no absence
                // requirement.
                CONVERSATIONS.add(new Conv(conv, strings(co.getAsJsonArray("dead"))));
            }
            // Any exception above stops the load partway; maps filled before it keep their entries
            // and later sections stay empty.
            script = root.getAsJsonObject("rusk");
        } catch (Exception e) {
            // Parse or shape errors are logged with the stack trace rather than thrown, so
            // registration continues without lines.
            FriendlyEnderman.LOGGER.error("Couldn't read the camp story lines", e);
        }
    }

    /**
     * Converts a JSON array to strings; a null array yields an empty list, which lets optional
     * keys be read without checks.
     */
    private static List<String> strings(@Nullable JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    /**
     * Unknown names and unknown categories both give an empty list, so callers test isEmpty before
     * picking.
     */
    private static List<String> lines(String name, String cat) {
        Map<String, List<String>> m = LINES.get(name);
        return m == null ? List.of() : m.getOrDefault(cat, List.of());
    }

    /**
     * A fresh list is built on every call from the script array; a missing key gives an empty
     * list.
     */
    private static List<String> ruskList(String key) {
        return script == null ? List.of() : strings(script.getAsJsonArray(key));
    }

    /**
     * Returns the empty string when the script or the key is missing.
     */
    private static String ruskString(String key) {
        return script != null && script.has(key) ? script.get(key).getAsString() : "";
    }

    /**
     * Uniform pick using the level's random source; the list must be non-empty, as nextInt(0)
     * throws.
     */
    private static <T> T pick(Level level, List<T> list) {
        return list.get(level.getRandom().nextInt(list.size()));
    }

    // -- classification ------------------------------------------------

    private static @Nullable String nameOf(Entity e) {
        // The custom name's plain text, or null for an unnamed entity.
        return e.getCustomName() == null ? null : e.getCustomName().getString();
    }

    /**
     * A story pillager needs both the camp_guard entity tag and one of the five names; either
     * alone is not enough.
     */
    public static boolean isStory(Entity e) {
        return e instanceof Pillager p && p.entityTags().contains("friendlyenderman.camp_guard")
                && NAMES.contains(nameOf(p));
    }

    /**
     * The captain is the story pillager named RUSK; any other story pillager is a guard.
     */
    public static boolean isRusk(Entity e) {
        return isStory(e) && RUSK.equals(nameOf(e));
    }

    public static boolean isGuard(Entity e) {
        return isStory(e) && !RUSK.equals(nameOf(e));
    }

    /**
     * Reads the suffix of the first tag starting with STATE_TAG; for
     * "friendlyenderman.rusk_state:2" this returns FIGHT. No tag or a non-numeric suffix both give
     * WATCH.
     */
    public static int state(Entity rusk) {
        for (String t : rusk.entityTags()) {
            if (t.startsWith(STATE_TAG)) {
                try {
                    // The suffix starts right after the prefix, so the prefix length is the cut
                    // point.
                    return Integer.parseInt(t.substring(STATE_TAG.length()));
                } catch (NumberFormatException e) {
                    return WATCH;
                }
            }
        }
        return WATCH;
    }

    /**
     * Removes every earlier state tag before adding the new one, so state() never finds two
     * values.
     */
    private static void setState(Entity rusk, int state) {
        rusk.entityTags().removeIf(t -> t.startsWith(STATE_TAG));
        rusk.addTag(STATE_TAG + state);
    }

    /**
     * Each story pillager carries its own ALARM tag, set by alarm() on the whole camp.
     */
    public static boolean alarmed(Entity e) {
        return e.entityTags().contains(ALARM);
    }

    /** True if this story pillager isn't fighting right now. */
    public static boolean calm(Pillager p) {
        // The captain counts as calm in every state except FIGHT; guards are calm until tagged
        // with ALARM.
        if (isRusk(p)) return state(p) != FIGHT;
        return isGuard(p) && !alarmed(p);
    }

    /** True for Rusk in the states where he stands and watches. */
    public static boolean watching(Pillager p) {
        // Non-captains never watch; for the captain FIGHT and LEAVING are the two states excluded.
        if (!isRusk(p)) return false;
        int s = state(p);
        return s == WATCH || s == TALK || s == FINAL || s == KILLABLE;
    }

    // -- camp brain ----------------------------------------------------

    /** One camp's runtime brain: timers, conversation, the boss fight. */
    private static final class Camp {
        /**
         * Next tick for a filler line; 0 means not yet scheduled, which chatter() uses to set the
         * first delay.
         */
        long nextChat;
        /**
         * Lines of the scripted round in progress, each a speaker and text pair; chatter() pops
         * one at a time and plays nothing else while it has any.
         */
        final ArrayDeque<String[]> conversation = new ArrayDeque<>();
        /**
         * Earliest tick for the next queued line of the round.
         */
        long nextConvLine;
        /** When the guards were first found gone, to start a talk after a delay. */
        long guardsGoneAt = -1;
        // The player who set the camp off.
        @Nullable UUID fighter;
        /**
         * Per-pillager tick of the next bark, keyed by UUID; both guards and the captain use it,
         * the captain during the fight.
         */
        final Map<UUID, Long> nextBark = new HashMap<>();
        // Boss fight.
        long nextCharge;
        /**
         * Earliest tick for the next close-range slash.
         */
        long nextSlash;
        /**
         * The charge lasts until this tick; 0 or a past tick means no charge.
         */
        long chargeUntil;
        /**
         * Set once per fight when health first falls to half; also selects fight_angry over
         * fight_calm taunts.
         */
        boolean raged;
        /**
         * Boss bar for the fight; null outside it. Whoever clears it calls removeAllPlayers first
         * so no player keeps a stale bar.
         */
        @Nullable ServerBossEvent bar;
        /**
         * Tick at which the killable captain is killed; -1 means not yet scheduled.
         */
        long killAt = -1;
        // Walking away after being spared.
        @Nullable Vec3 leaveFrom;
        /**
         * Tick the walk began; after 1200 ticks he is discarded even if still close.
         */
        long leaveSince;
        // Recently said lines per "name/category", so a line doesn't come
        // up again until several others have been said.
        final Map<String, List<String>> recent = new HashMap<>();
        // Delayed lines: speaker UUID, category, game time to say it.
        final List<Object[]> pending = new ArrayList<>();
        // Rusk health thresholds he talks at, once each per fight.
        boolean said75, said25;
        /**
         * Earliest tick for the next player_low line, spacing them 300 ticks apart.
         */
        long nextLow;
    }

    /**
     * One Camp per captain UUID, created on demand and dropped when he dies, leaves or is not
     * found near players on a prune tick.
     */
    private static final Map<UUID, Camp> CAMPS = new HashMap<>();
    /**
     * Wheel directions as the indices NpcTalk passes back; they also index the reply lists and the
     * mask bits (UP is bit 0).
     */
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    /**
     * Gets or creates the Camp for this captain, so every caller shares the same timers and
     * queues.
     */
    private static Camp camp(Pillager rusk) {
        return CAMPS.computeIfAbsent(rusk.getUUID(), u -> new Camp());
    }

    private CampStory() {
    }

    /**
     * Loads the lines, then installs the tick and event hooks; it should run once, as each call
     * adds the hooks again.
     */
    public static void register() {
        load();

        // Camp brains tick once per overworld tick.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            // Only the overworld ticks camps, so a captain in another dimension never advances.
            if (level.dimension() == Level.OVERWORLD) tick(level);
        });

        // Rusk can't die before his ending: his health is held at 2 HP.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(CampStory::allowDamage);
        // A second guard beside allowDamage: any death outside KILLABLE is refused, health is
        // reset to 2, and a fighting captain goes to FINAL.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (isRusk(entity) && entity instanceof Pillager r
                    && state(r) != KILLABLE) {
                // Resetting health is needed because refusing the death alone would leave him at
                // zero health.
                r.setHealth(2.0F);
                // state(r) is read again here, after setHealth, but the state tag is unchanged, so
                // a captain in FIGHT always takes this branch.
                if (state(r) == FIGHT && r.level() instanceof ServerLevel sl) goFinal(sl, r);
                return false;
            }
            return true;
        });
        // Runs after any living entity dies; only guards, players and the captain are handled.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity.level() instanceof ServerLevel level)) return;
            // The guard's death line goes to chat, not a bubble, as the speaker is already dead.
            if (isGuard(entity)) {
                // The guard gets a last line when he dies.
                List<String> last = lines(nameOf(entity), "death");
                // pick is called only after the empty check, as it cannot handle an empty list.
                if (!last.isEmpty()) chat(level, entity, pick(level, last));
                onGuardDeath(level, entity);
            } else if (entity instanceof ServerPlayer pl) {
                // A player's death during the boss fight gets a line from Rusk.
                onPlayerDeath(level, pl);
            } else if (isRusk(entity) && entity instanceof Pillager r) {
                // Rusk is dead: record the outcome and drop his camp.
                CampManager.setRuskOutcome(level, KILLED);
                // Removing the Camp stops further ticks for this UUID; the bar is cleared so
                // players don't keep it.
                Camp c = CAMPS.remove(r.getUUID());
                if (c != null && c.bar != null) c.bar.removeAllPlayers();
            }
        });

        // The captive in the boat can't be taken while Rusk still holds the camp.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Client-side calls and non-boat targets pass through untouched to other handlers.
            if (world.isClientSide() || !(entity instanceof Boat boat)
                    || !(world instanceof ServerLevel level)) return InteractionResult.PASS;
            // The boat counts as holding the captive only if a captive FEnderman rides it.
            boolean holdsHer = boat.getPassengers().stream()
                    .anyMatch(p -> p instanceof FEnderman f && f.isCaptive());
            // FAIL cancels the attack, so the boat cannot be broken to free her while the camp is
            // locked.
            if (holdsHer && locked(level, boat.position())) {
                player.sendOverlayMessage(Component.literal("Not yet. Rusk is still watching."));
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // The fences around captive Bram can't be broken while Rusk holds the camp.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, be) -> {
            // Returning true lets the break go ahead; only fence blocks are checked further.
            if (!(world instanceof ServerLevel level) || !state.is(BlockTags.FENCES)) return true;
            // A fence counts as part of the hut if a villager tagged both bram and captive is
            // within 3 blocks of the block's box.
            boolean bramsHut = !level.getEntitiesOfClass(Villager.class,
                    new AABB(pos).inflate(3.0), v -> v.entityTags().contains("friendlyenderman.bram")
                            && v.entityTags().contains("friendlyenderman.captive")).isEmpty();
            // Fences elsewhere break normally even while the camp is locked.
            if (!bramsHut) return true;
            // Returning false from BEFORE cancels the break.
            if (locked(level, Vec3.atCenterOf(pos))) {
                player.sendOverlayMessage(Component.literal("Not yet. Rusk is still watching."));
                return false;
            }
            return true;
        });
    }

    /** True while a living Rusk nearby hasn't reached an ending yet. */
    public static boolean locked(ServerLevel level, Vec3 at) {
        // The search box reaches 48 blocks from the point on each axis; any captive within that of
        // a captain stays locked.
        for (Pillager p : level.getEntitiesOfClass(Pillager.class, new AABB(at, at).inflate(48.0), CampStory::isRusk)) {
            int s = state(p);
            // The release states KILLABLE and LEAVING, and a dead captain, unlock the captive.
            if (p.isAlive() && (s == WATCH || s == TALK || s == FIGHT || s == FINAL)) return true;
        }
        return false;
    }

    /**
     * Return value decides whether damage applies. The captain takes damage only in FIGHT (with a
     * 2 HP floor) and in KILLABLE; in WATCH, TALK, FINAL and LEAVING every hit is cancelled.
     */
    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        if (!(entity.level() instanceof ServerLevel level)) return true;
        if (entity instanceof Pillager p) {
            if (isRusk(p)) {
                int s = state(p);
                if (s == FIGHT) {
                    // A hit that would leave less than 2 HP is cancelled and turns into the
                    // surrender: at 5 HP, a hit of 4 gives 1, so health is set to 2 and the fight
                    // ends.
                    if (p.getHealth() - amount < 2.0F) {
                        p.setHealth(2.0F);
                        goFinal(level, p);
                        return false;
                    }
                    return true;
                }
                // Outside FIGHT this is the only way damage goes through.
                return s == KILLABLE; // only once the player chose to finish him
            }
            // Hurting a calm guard by a player alarms the camp; the damage itself still applies.
            if (isGuard(p) && !alarmed(p) && source.getEntity() instanceof ServerPlayer player) {
                alarm(level, p, player);
            }
        }
        return true;
    }

    // -- speaking ------------------------------------------------------

    private static int bubbleTicks(String text) {
        // Display time in ticks, 40 plus 1.6 per character, clamped to 60..200: 50 characters give
        // 120, 10 give 56 raised to 60, and 120 give 232 capped at 200.
        return (int) Math.max(60F, Math.min(200F, 40F + text.length() * 1.6F));
    }

    /** A speech bubble over the speaker, with its voice. */
    public static void bubble(ServerLevel level, Entity speaker, String text) {
        // The voice plays once per bubble, separate from the per-player bubble payloads sent
        // below.
        Voice.talk(speaker, text);
        // Each listener in range gets the text filled for them by NpcTalk.fill, so the same line
        // can differ per player.
        for (ServerPlayer pl : level.players()) {
            if (pl.distanceTo(speaker) <= HEAR_RANGE) {
                // The bubble duration uses the filled text, so a longer filled line stays up
                // longer.
                String line = NpcTalk.fill(text, pl);
                BubblePayload.send(pl, speaker.getId(), line, true, BubblePayload.PILLAGER, bubbleTicks(line));
            }
        }
    }

    /**
     * Chat message in the form of a named chat line, sent to players within TALK_REACH of the
     * speaker.
     */
    private static void chat(ServerLevel level, Entity speaker, String text) {
        for (ServerPlayer pl : level.players()) {
            if (pl.distanceTo(speaker) <= TALK_REACH) {
                pl.sendSystemMessage(Component.literal("<" + nameOf(speaker) + "> " + text));
            }
        }
    }

    /**
     * Sends an animation id and duration to every player within 96 blocks of the entity.
     */
    private static void anim(ServerLevel level, Entity e, int anim, int ticks) {
        for (ServerPlayer pl : level.players()) {
            if (pl.distanceTo(e) <= 96.0) NpcAnimPayload.send(pl, e.getId(), anim, ticks);
        }
    }

    /** Anti-repeat speech: one bubble from a specific pillager, now. */
    private static void sayFrom(ServerLevel level, Camp c, Pillager who, String cat) {
        // Picks a line for this speaker and category, preferring lines not in the per-camp recent
        // list.
        String name = nameOf(who);
        List<String> all = lines(name, cat);
        if (all.isEmpty()) return;
        // The history is keyed as "name/category", so each speaker's categories avoid repeats
        // independently.
        List<String> recent = c.recent.computeIfAbsent(name + "/" + cat, k -> new ArrayList<>());
        // fresh is all lines minus recent ones; if every line is recent, the full list is used so
        // something is always said.
        List<String> fresh = new ArrayList<>(all);
        fresh.removeAll(recent);
        String line = pick(level, fresh.isEmpty() ? all : fresh);
        recent.add(line);
        // The history is capped at half the category size, at most 12: with 10 lines it holds 5,
        // so a line returns only after 5 others; with 1 line the cap is 0 and the history stays
        // empty.
        if (recent.size() > Math.min(12, all.size() / 2)) recent.removeFirst();
        bubble(level, who, line);
    }

    // -- guards chatter ------------------------------------------------

    /** Poking a calm guard makes him say an "endrina" line. */
    public static void onPoke(Pillager guard) {
        // Only calm guards react; alarmed guards and the captain ignore pokes.
        if (!(guard.level() instanceof ServerLevel level) || !isGuard(guard) || alarmed(guard)) return;
        Pillager r = findRusk(level, guard.position());
        // Without a captain nearby a throwaway Camp is used, so the line is still said but no
        // repeat history is kept.
        sayFrom(level, r == null ? new Camp() : camp(r), guard, "endrina");
    }

    /**
     * Returns the first captain within 64 blocks of the point on each axis, or null; with several,
     * the query's order decides.
     */
    private static @Nullable Pillager findRusk(ServerLevel level, Vec3 near) {
        List<Pillager> r = level.getEntitiesOfClass(Pillager.class,
                new AABB(near, near).inflate(64), CampStory::isRusk);
        // getFirst on a non-empty list; the empty case is returned as null above.
        return r.isEmpty() ? null : r.getFirst();
    }

    // -- the tick ------------------------------------------------------

    private static void tick(ServerLevel level) {
        // Scans for captains near each player, ticks each once, and prunes camps every 200 ticks.
        long now = level.getGameTime();
        List<Pillager> rusks = new ArrayList<>();
        // Before any camp exists the scan runs every 10 ticks; once a Camp is stored it runs every
        // tick.
        if (now % 10 == 0 || !CAMPS.isEmpty()) {
            for (ServerPlayer pl : level.players()) {
                for (Pillager r : level.getEntitiesOfClass(Pillager.class,
                        pl.getBoundingBox().inflate(HEAR_RANGE), CampStory::isRusk)) {
                    // A captain near two players is found twice, so duplicates are skipped to tick
                    // each camp once.
                    if (!rusks.contains(r)) rusks.add(r);
                }
            }
        }
        for (Pillager r : rusks) tickCamp(level, r, now);

        // 200 is a multiple of 10, so the scan above always ran on this tick and rusks is current
        // when pruning.
        if (now % 200 == 0) {
            CAMPS.entrySet().removeIf(en -> {
                // A camp whose captain was not found near any player this tick is dropped, and its
                // bar is cleared first.
                boolean gone = rusks.stream().noneMatch(r -> r.getUUID().equals(en.getKey()));
                if (gone && en.getValue().bar != null) en.getValue().bar.removeAllPlayers();
                return gone;
            });
        }
    }

    /**
     * Per-camp step: delayed lines first, then the behaviour for the captain's state.
     */
    private static void tickCamp(ServerLevel level, Pillager rusk, long now) {
        Camp c = camp(rusk);
        int s = state(rusk);
        // Living guards within 64 blocks of the captain; an empty list counts as the guards being
        // gone.
        List<Pillager> guards = level.getEntitiesOfClass(Pillager.class,
                rusk.getBoundingBox().inflate(64),
                p -> isGuard(p) && p.isAlive());
        // The camp is alarmed if the captain or any living guard carries ALARM.
        boolean alarm = alarmed(rusk) || guards.stream().anyMatch(CampStory::alarmed);
        // Queued reactions are said in every state, so death reactions play even during the fight.
        sayPending(level, c, now);
        if (s == WATCH) {
            if (!alarm) {
                chatter(level, c, rusk, guards, now);
                // Spotting is checked every 10 ticks, not each tick, as it does line-of-sight
                // tests per guard and player.
                if (now % 10 == 0) spot(level, rusk, guards);
            } else {
                barks(level, c, guards, now);
            }
            // Once the guards have been gone for TALK_DELAY ticks, he talks to a nearby player.
            if (guards.isEmpty()) {
                // Marks the first tick the guards were found gone; guards reappearing reset it to
                // -1 below.
                if (c.guardsGoneAt < 0) c.guardsGoneAt = now;
                else if (now - c.guardsGoneAt >= TALK_DELAY) {
                    // The talk starts only when a player is within TALK_REACH; otherwise it
                    // retries on later ticks.
                    ServerPlayer who = talker(level, rusk, c);
                    if (who != null) startTalk(level, rusk, who);
                }
            } else c.guardsGoneAt = -1;
        } else if (s == TALK || s == FINAL) {
            // The talk ended without a choice.
            if (!NpcTalk.talkingWith(rusk) && now % 20 == 0) {
                if (s == TALK) {
                    // Back to watching; the talk reopens shortly.
                    setState(rusk, WATCH);
                    // Backdates the gone mark so the talk reopens 40 ticks later: with TALK_DELAY
                    // 300 it is set to now - 260, and the check passes 40 ticks on.
                    c.guardsGoneAt = now - TALK_DELAY + 40;
                } else {
                    ServerPlayer who = talker(level, rusk, c);
                    if (who != null) finalTalk(level, rusk, who);
                }
            }
        } else if (s == FIGHT) {
            fight(level, c, rusk, now);
        } else if (s == KILLABLE) {
            // killAt is normally set by finalWheel; this covers a Camp created after that choice,
            // such as one rebuilt after pruning.
            if (c.killAt < 0) c.killAt = now + KILL_DELAY;
            else if (now >= c.killAt) rusk.kill(level);
        } else if (s == LEAVING) {
            leave(level, c, rusk, now);
        }
    }

    /** The fighter if still near, else the nearest player close enough to be spoken with. */
    private static @Nullable ServerPlayer talker(ServerLevel level, Pillager rusk, Camp c) {
        // The player who set off the camp is preferred while alive, not spectating and within
        // TALK_REACH.
        if (c.fighter != null && level.getEntity(c.fighter) instanceof ServerPlayer f
                && f.isAlive() && !f.isSpectator() && f.distanceTo(rusk) <= TALK_REACH) return f;
        // Otherwise the nearest alive, non-spectating player within TALK_REACH wins; null if there
        // is none.
        ServerPlayer best = null;
        for (ServerPlayer pl : level.players()) {
            if (!pl.isSpectator() && pl.isAlive() && pl.distanceTo(rusk) <= TALK_REACH
                    && (best == null || pl.distanceTo(rusk) < best.distanceTo(rusk))) best = pl;
        }
        return best;
    }

    /** Camp chatter: scripted rounds roll rarely, filler speeches fill in. */
    private static void chatter(ServerLevel level, Camp c, Pillager rusk, List<Pillager> guards, long now) {
        // Play out a scripted round line by line.
        if (!c.conversation.isEmpty()) {
            // One line per due tick; the round blocks filler chatter until its queue is empty.
            if (now >= c.nextConvLine) {
                String[] line = c.conversation.poll();
                // The speaker is the captain or the living guard with that name; a guard who has
                // died since the round began is not found.
                Pillager who = RUSK.equals(line[0]) ? rusk
                        : guards.stream().filter(g -> line[0].equals(nameOf(g))).findFirst().orElse(null);
                // A missing speaker ends the whole round rather than skipping his line, so answers
                // are never played without their question.
                if (who == null) c.conversation.clear(); // cast dead: cut the round short
                else {
                    bubble(level, who, line[1]);
                    c.nextConvLine = now + bubbleTicks(line[1]) - 10;
                }
            }
            return;
        }
        // The first filler line comes 100 to 199 ticks after the camp starts chattering.
        if (c.nextChat == 0) c.nextChat = now + 100 + level.getRandom().nextInt(100);
        if (now < c.nextChat) return;
        // Rescheduled before speaking, so the gap is 160 to 299 ticks whatever is said.
        c.nextChat = now + 160 + level.getRandom().nextInt(140);
        List<Pillager> all = new ArrayList<>(guards);
        all.add(rusk);

        // A 20% chance per filler slot to try a scripted round instead.
        if (level.getRandom().nextFloat() < 0.2F) {
            List<Conv> ok = new ArrayList<>();
            for (Conv conv : CONVERSATIONS) {
                // A round is eligible only if every speaker in it is present and none of its
                // "dead" names is present.
                boolean present = conv.lines().stream()
                        .allMatch(l -> all.stream().anyMatch(p -> l[0].equals(nameOf(p))));
                // Names in "dead" must be absent among the living guards and the captain, so a
                // round can react to a lost crew member.
                boolean gone = conv.dead().stream()
                        .noneMatch(n -> all.stream().anyMatch(p -> n.equals(nameOf(p))));
                if (present && gone) ok.add(conv);
            }
            if (!ok.isEmpty()) {
                c.conversation.addAll(pick(level, ok).lines());
                c.nextConvLine = now;
                return;
            }
        }
        // The captain speaks 12% of the time, or always when no guards are left.
        Pillager who = level.getRandom().nextFloat() < 0.12F || guards.isEmpty()
                ? rusk : pick(level, guards);
        // With a player within 40 blocks, sometimes an "unseen" line.
        boolean near = level.players().stream()
                .anyMatch(pl -> !pl.isSpectator() && pl.isAlive() && pl.distanceTo(rusk) <= 40);
        // With a player within 40 blocks, a 40% chance of an "unseen" line, if the speaker has
        // any.
        if (near && level.getRandom().nextFloat() < 0.4F
                && !lines(nameOf(who), "unseen").isEmpty()) {
            sayFrom(level, c, who, "unseen");
            return;
        }
        float r = level.getRandom().nextFloat();
        // Otherwise the roll picks the category: below 0.55 idle, up to 0.8 endrina, the rest
        // (20%) bram.
        sayFrom(level, c, who, r < 0.55F ? "idle" : r < 0.8F ? "endrina" : "bram");
    }

    /**
     * The first guard with an alive, non-spectating player within SPOT_RANGE and in line of sight
     * raises the alarm; the scan stops there.
     */
    private static void spot(ServerLevel level, Pillager rusk, List<Pillager> guards) {
        for (Pillager g : guards) {
            for (ServerPlayer pl : level.players()) {
                // Both distance and line of sight are needed, so a player behind a wall within 6
                // blocks goes unnoticed.
                if (!pl.isSpectator() && pl.isAlive() && g.distanceTo(pl) <= SPOT_RANGE && g.hasLineOfSight(pl)) {
                    alarm(level, g, pl);
                    return;
                }
            }
        }
    }

    /**
     * Tags every story pillager within 64 blocks of the spotter, records the fighter, and sets all
     * guards on the player.
     */
    private static void alarm(ServerLevel level, Pillager spotter, ServerPlayer player) {
        // Every story pillager is alarmed, and the guards go for the player.
        Pillager rusk = findRusk(level, spotter.position());
        // The captain is included here, so alarmed() becomes true for him as well.
        List<Pillager> story = level.getEntitiesOfClass(Pillager.class,
                spotter.getBoundingBox().inflate(64), CampStory::isStory);
        // Adding the tag again to an already alarmed pillager leaves a single tag, as entity tags
        // are a set.
        for (Pillager p : story) p.addTag(ALARM);
        if (rusk != null) {
            Camp c = camp(rusk);
            // The fighter becomes the preferred player for later talks and for target recovery in
            // the fight.
            c.fighter = player.getUUID();
            c.conversation.clear(); // the scripted round is cut short by the fight
        }
        // The spotter's "spot" line is shown as a bubble, if he has one.
        List<String> spot = lines(nameOf(spotter), "spot");
        if (!spot.isEmpty()) bubble(level, spotter, pick(level, spot));
        spotter.swing(InteractionHand.MAIN_HAND, true);
        // A random goat horn sound plays at volume 16, so it carries well beyond normal sound
        // range.
        level.playSound(null, spotter.getX(), spotter.getEyeY(), spotter.getZ(),
                SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(level.getRandom()
                        .nextInt(SoundEvents.GOAT_HORN_SOUND_VARIANTS.size())).value(),
                SoundSource.HOSTILE, 16F, 1F);
        // Only guards get the player as target; the captain is not set to attack here.
        for (Pillager p : story) if (isGuard(p)) p.setTarget(player);
    }

    /** Guard bark lines during the fight (per-guard timers). */
    private static void barks(ServerLevel level, Camp c, List<Pillager> guards, long now) {
        // Guards without a target are skipped, and their timers stay as they were.
        for (Pillager g : guards) {
            if (g.getTarget() == null) continue;
            // An unscheduled guard gets a first bark 40 to 119 ticks ahead, so barks don't all
            // fire on the first fight tick.
            long next = c.nextBark.getOrDefault(g.getUUID(), now + 40 + level.getRandom().nextInt(80));
            if (now >= next) {
                List<String> fight = lines(nameOf(g), "fight");
                if (!fight.isEmpty()) bubble(level, g, pick(level, fight));
                // After a bark the next one is 120 to 199 ticks away.
                next = now + 120 + level.getRandom().nextInt(80);
            }
            c.nextBark.put(g.getUUID(), next);
        }
    }

    // -- death reactions -----------------------------------------------

    private static void onGuardDeath(ServerLevel level, LivingEntity dead) {
        // Queues reactions to a guard's death; nothing happens without a captain within 64 blocks.
        Pillager rusk = findRusk(level, dead.position());
        if (rusk == null) return;
        Camp c = camp(rusk);
        long now = level.getGameTime();
        String name = nameOf(dead);
        // The dead guard is excluded explicitly, so he is never counted as a survivor.
        List<Pillager> left = level.getEntitiesOfClass(Pillager.class,
                rusk.getBoundingBox().inflate(64),
                p -> isGuard(p) && p.isAlive() && p != dead);
        // With no guards left, the captain alone comments on this death 30 ticks later.
        if (left.isEmpty()) {
            // Pending entries are speaker UUID, category, due tick; sayPending reads them in this
            // order.
            c.pending.add(new Object[]{rusk.getUUID(), "kill_" + name, now + 30});
            return;
        }
        // The nearest survivor reacts; with two or more dead, sometimes in panic.
        Pillager near = left.getFirst();
        // The survivor nearest the body reacts.
        for (Pillager p : left) if (p.distanceTo(dead) < near.distanceTo(dead)) near = p;
        // Dead guards are the four guard names minus the survivors: with 2 left, 5 - 1 - 2 = 2
        // dead, enabling the 50% panic line.
        int deadCount = NAMES.size() - 1 - left.size();
        // The kill category is named after the victim, such as "kill_Mott", so each guard's death
        // has its own lines.
        String cat = deadCount >= 2 && level.getRandom().nextBoolean() ? "panic" : "kill_" + name;
        // The survivor reacts 25 ticks after the death.
        c.pending.add(new Object[]{near.getUUID(), cat, now + 25});
        if (left.size() == 1) {
            c.pending.add(new Object[]{near.getUUID(), "last_alive", now + 25 + 100});
        } else if (level.getRandom().nextFloat() < 0.35F) {
            // With two or more left, a 35% chance that the captain comments 45 ticks after the
            // survivor.
            c.pending.add(new Object[]{rusk.getUUID(), "kill_" + name, now + 25 + 45});
        }
    }

    private static void onPlayerDeath(ServerLevel level, ServerPlayer player) {
        for (Pillager r : level.getEntitiesOfClass(Pillager.class,
                player.getBoundingBox().inflate(48), CampStory::isRusk)) {
            if (state(r) == FIGHT) {
                Camp c = camp(r);
                c.pending.add(new Object[]{r.getUUID(), "player_died", level.getGameTime() + 20});
            }
        }
    }

    /**
     * Says every due entry and removes it; entries whose speaker is missing or dead are removed
     * without speaking.
     */
    private static void sayPending(ServerLevel level, Camp c, long now) {
        c.pending.removeIf(o -> {
            // Not yet due: kept for a later tick.
            if (now < (long) o[2]) return false;
            // The speaker is looked up by UUID each time, so an entity that left the level is not
            // found.
            Entity found = level.getEntity((UUID) o[0]);
            if (found instanceof Pillager who && who.isAlive()) {
                sayFrom(level, c, who, (String) o[1]);
            }
            return true;
        });
    }

    // -- the boss fight ------------------------------------------------

    /** False only for Rusk once he is killable or leaving. */
    public static boolean blocksRelease(Entity e) {
        // True for every entity that is not the captain.
        if (!isRusk(e)) return true;
        int s = state(e);
        return s != KILLABLE && s != LEAVING;
    }

    /**
     * Opens the first conversation: he stops, claps, and starts an NpcTalk session with the chosen
     * player.
     */
    private static void startTalk(ServerLevel level, Pillager rusk, ServerPlayer player) {
        setState(rusk, TALK);
        rusk.getNavigation().stop();
        anim(level, rusk, NpcAnimPayload.CLAP, 60);
        level.playSound(null, rusk.getX(), rusk.getEyeY(), rusk.getZ(),
                SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 1F, 0.8F);
        NpcTalk.Talk t = NpcTalk.start(player, rusk, RUSK);
        // The talk pauses for 60 ticks, matching the clap animation's length, before the opening
        // lines.
        t.pause(60);
        // His opening lines.
        if (script != null) for (JsonElement e : script.getAsJsonArray("opening")) {
            JsonArray a = e.getAsJsonArray();
            String text = a.get(0).getAsString();
            // Entries starting with "(" are skipped, so they never reach the talk.
            if (text.startsWith("(")) continue; // stage note, not something he says
            t.say(text, a.get(1).getAsInt());
        }
        // The main wheel starts with no greyed corner and a fresh asked-questions array shared by
        // both wheels.
        mainWheel(level, t, rusk, 0, new boolean[4]);
    }

    /**
     * The four replies in direction order UP, DOWN, LEFT, RIGHT; placeholders keep the wheel
     * usable without a script.
     */
    private static List<String> mainReplies() {
        JsonObject w = script == null ? null : script.getAsJsonObject("wheel");
        // Without a script object or its "wheel" object, every choice is an ellipsis.
        if (w == null) return List.of("...", "...", "...", "...");
        return List.of(w.get("ask").getAsString(), w.get("kind").getAsString(),
                w.get("joke").getAsString(), w.get("cold").getAsString());
    }

    /** The first conversation wheel: ask, kind, joke, cold. */
    private static void mainWheel(ServerLevel level, NpcTalk.Talk t, Pillager rusk, int mask, boolean[] asked) {
        // Each choice shows the player's reply, then the captain's answer, then runs the outcome
        // when NpcTalk reaches it.
        List<String> r = mainReplies();
        // Mask bits grey out corners; bit 0 is UP, set after every question has been asked.
        t.wheel(r, mask, dir -> {
            switch (dir) {
                // UP opens the question wheel; the asked array is passed on so greyed questions
                // persist.
                case UP -> {
                    t.you(r.get(0), 10);
                    askWheel(level, t, rusk, asked);
                }
                // DOWN is the kind reply, which spares him before any fight.
                case DOWN -> {
                    t.you(r.get(1), 10);
                    t.say(pick(level, ruskList("reply_kind")), 20);
                    t.run(() -> spareBefore(level, rusk));
                }
                // LEFT (joke) and RIGHT (cold) both start the fight; dir indexes the reply list
                // directly since it matches the list order.
                default -> {
                    t.you(r.get(dir), 10);
                    // ruskList must give a non-empty list here, as pick cannot choose from an
                    // empty list.
                    t.say(pick(level, ruskList(dir == LEFT ? "reply_joke" : "reply_cold")), 10);
                    t.run(() -> startFight(level, rusk, t.player));
                }
            }
        });
    }

    /** The four questions; the last corner is "back" until one has been asked. */
    private static void askWheel(ServerLevel level, NpcTalk.Talk t, Pillager rusk, boolean[] asked) {
        // A missing script counts as zero questions.
        JsonArray qs = script == null ? new JsonArray() : script.getAsJsonArray("questions");
        // With fewer than four questions the wheel falls back to the main one with UP greyed.
        if (qs.size() < 4) {
            mainWheel(level, t, rusk, 1, asked);
            return;
        }
        // Counts asked questions to decide whether the RIGHT corner is still "back".
        int count = 0;
        for (boolean b : asked) count += b ? 1 : 0;
        // The back label is the empty string if the script has no "back" key.
        String back = ruskString("back");
        // Asked questions keep their position but are greyed out.
        int[] slot = {0, 2, 1, count == 0 ? -1 : 3};
        // slot maps direction to question: UP shows question 0, DOWN question 2, LEFT question 1,
        // and RIGHT is back (-1) until a question has been asked, then question 3.
        List<String> replies = new ArrayList<>();
        // Greyed corners are built from the asked array; if only question 2 was asked, DOWN (index
        // 1) is greyed and mask is 0b10.
        int mask = 0;
        // The four entries line up with the four wheel directions.
        for (int i = 0; i < 4; i++) {
            replies.add(slot[i] < 0 ? back : qs.get(slot[i]).getAsJsonObject().get("q").getAsString());
            // The back corner is never greyed, since its slot is negative.
            if (slot[i] >= 0 && asked[slot[i]]) mask |= 1 << i;
        }
        // A chosen direction is mapped back through slot to its question index.
        t.wheel(replies, mask, dir -> {
            // slot is read by the callback, which runs after this method returns; the array is not
            // changed afterwards.
            int q = slot[dir];
            // Back returns to the main wheel with nothing greyed.
            if (q < 0) {
                t.you(back, 10);
                mainWheel(level, t, rusk, 0, asked);
                return;
            }
            // Marked asked before the answer plays, so reopening the wheel greys it.
            asked[q] = true;
            // The answer lines come from "a", each a text and a number passed to say.
            JsonObject o = qs.get(q).getAsJsonObject();
            t.you(o.get("q").getAsString(), 10);
            for (JsonElement e : o.getAsJsonArray("a")) {
                JsonArray a = e.getAsJsonArray();
                t.say(a.get(0).getAsString(), a.get(1).getAsInt());
            }
            // After all four, the talk returns to the main wheel by itself, with UP greyed.
            boolean all = asked[0] && asked[1] && asked[2] && asked[3];
            if (all) {
                t.you(back, 10);
                mainWheel(level, t, rusk, 1, asked);
            } else askWheel(level, t, rusk, asked);
        });
    }

    /**
     * Ending chosen before the fight: record it, drop his blade, and walk away unhurt.
     */
    private static void spareBefore(ServerLevel level, Pillager rusk) {
        CampManager.setRuskOutcome(level, SPARED_BEFORE);
        dropBlade(level, rusk);
        startLeaving(level, rusk, false);
    }

    /**
     * The dropped stack is a copy and the slot is emptied, so the blade exists once on the ground.
     */
    private static void dropBlade(ServerLevel level, Pillager rusk) {
        ItemStack blade = rusk.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!blade.isEmpty()) {
            // Only a non-empty main hand drops anything.
            rusk.spawnAtLocation(level, blade.copy());
            rusk.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /** Rusk turns and walks away from the players, then despawns. */
    private static void startLeaving(ServerLevel level, Pillager rusk, boolean hurt) {
        // Switching to LEAVING unlocks the captive at once, since locked() excludes this state.
        setState(rusk, LEAVING);
        Camp c = camp(rusk);
        c.leaveFrom = rusk.position();
        c.leaveSince = level.getGameTime();
        // Without a home he does not walk back to the camp while leaving.
        rusk.clearHome(); // nothing to return to
        rusk.setTarget(null);
        // A hurt exit plays the limp for 1200 ticks; otherwise NONE with 0 ticks is sent.
        anim(level, rusk, hurt ? NpcAnimPayload.LIMP : NpcAnimPayload.NONE, hurt ? 1200 : 0);
        // Any fight bar is cleared for all players and dropped.
        if (c.bar != null) {
            c.bar.removeAllPlayers();
            c.bar = null;
        }
    }

    /**
     * Steers him away from players each tick of LEAVING until he is far enough or time runs out.
     */
    private static void leave(ServerLevel level, Camp c, Pillager rusk, long now) {
        // A Camp without a start point (rebuilt after pruning) starts the walk from here.
        if (c.leaveFrom == null) {
            c.leaveFrom = rusk.position();
            c.leaveSince = now;
        }
        // He is discarded 32 blocks from the start or after 1200 ticks, and his Camp is dropped
        // with him.
        if (rusk.position().distanceTo(c.leaveFrom) >= LEAVE_DISTANCE || now - c.leaveSince > 1200) {
            rusk.discard();
            CAMPS.remove(rusk.getUUID());
            return;
        }
        // A new path every 40 ticks or when the last one ended, so he keeps turning away from
        // moving players.
        if (now % 40 == 0 || rusk.getNavigation().isDone()) {
            // Walk away from the nearest player.
            Player near = level.getNearestPlayer(rusk, 48);
            // With no player within 48 blocks he flees a point one block along +x from his block
            // center, so he heads roughly toward -x.
            Vec3 from = near == null ? Vec3.atCenterOf(rusk.blockPosition()).add(1, 0, 0) : near.position();
            Vec3 away = rusk.position().subtract(from);
            // The direction is flattened and normalised; a near-zero vector falls back to +x so
            // normalize never divides by zero.
            away = away.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : new Vec3(away.x, 0, away.z).normalize();
            // The goal is 40 blocks out along that direction, beyond LEAVE_DISTANCE, so he doesn't
            // stop short.
            Vec3 to = rusk.position().add(away.scale(40));
            // The recorded outcome decides the gait: spared after the fight means slow and
            // limping.
            boolean hurt = CampManager.ruskOutcome(level) == SPARED_AFTER;
            // Walking speed is 0.45 when hurt and 0.8 otherwise.
            rusk.getNavigation().moveTo(to.x, to.y, to.z, hurt ? 0.45 : 0.8);
            // The hurt animation repeats during the walk.
            if (hurt && now % 400 == 0) anim(level, rusk, NpcAnimPayload.LIMP, 1200);
        }
    }

    /**
     * Turns him into a boss: sets state, fighter and stats, then schedules the first attacks and
     * shows the bar.
     */
    private static void startFight(ServerLevel level, Pillager rusk, ServerPlayer player) {
        setState(rusk, FIGHT);
        Camp c = camp(rusk);
        c.fighter = player.getUUID();
        // The max health base is raised first so setHealth(72) is not cut to the old maximum.
        AttributeInstance hp = rusk.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(BOSS_HEALTH);
        // Health is set after the max, so he starts the fight full.
        rusk.setHealth(BOSS_HEALTH);
        AttributeInstance dmg = rusk.getAttribute(Attributes.ATTACK_DAMAGE);
        // BOSS_DAMAGE becomes his attack until rage replaces it.
        if (dmg != null) dmg.setBaseValue(BOSS_DAMAGE);
        rusk.setTarget(player);
        long now = level.getGameTime();
        // First charge no earlier than 120 ticks in, first slash 100, first taunt 80.
        c.nextCharge = now + 120;
        c.nextSlash = now + 100;
        c.nextBark.put(rusk.getUUID(), now + 80);
        c.raged = false;
        // The bar is created here but players are added by fight() on the next ticks.
        c.bar = bar(rusk);
        level.playSound(null, rusk.getX(), rusk.getEyeY(), rusk.getZ(),
                SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 1F, 0.7F);
    }

    /**
     * The bar UUID is a name-based UUID derived from the captain's UUID, so a recreated bar for
     * him gets the same id.
     */
    private static ServerBossEvent bar(Pillager rusk) {
        // Bytes are encoded as UTF-8 so the derived id doesn't depend on the platform charset.
        UUID id = UUID.nameUUIDFromBytes(("friendlyenderman:rusk_bar/" + rusk.getUUID())
                .getBytes(StandardCharsets.UTF_8));
        return new ServerBossEvent(id, Component.literal(RUSK),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
    }

    /**
     * One boss tick: update the bar and its viewers, recover a target, speak, then run the charge
     * and slash.
     */
    private static void fight(ServerLevel level, Camp c, Pillager rusk, long now) {
        if (c.bar == null) c.bar = bar(rusk);
        float max = rusk.getMaxHealth();
        c.bar.setProgress(Mth.clamp(rusk.getHealth() / max, 0F, 1F));
        // Iterates a copy so players can be removed from the bar during the loop.
        for (ServerPlayer old : new ArrayList<>(c.bar.getPlayers())) {
            if (old.isRemoved() || !level.players().contains(old)) c.bar.removePlayer(old);
        }
        // Alive players within 48 blocks see the bar; others are removed from it.
        for (ServerPlayer pl : level.players()) {
            boolean near = pl.isAlive() && pl.distanceTo(rusk) <= 48;
            if (near && !c.bar.getPlayers().contains(pl)) c.bar.addPlayer(pl);
            else if (!near && c.bar.getPlayers().contains(pl)) c.bar.removePlayer(pl);
        }
        // A dead or lost target is replaced by talker(); with no player in TALK_REACH the tick
        // ends before any attack.
        LivingEntity target = rusk.getTarget();
        if (target == null || !target.isAlive()) {
            // Target lost: go for the fighter or the nearest player.
            ServerPlayer who = talker(level, rusk, c);
            if (who == null) return;
            rusk.setTarget(who);
            target = who;
        }
        // Distance to the target decides between charge (5 to 14 blocks) and slash (3.2 or less).
        double dist = rusk.distanceTo(target);
        // Read before the rage step below, so on the rage tick the old damage value is used.
        double damage = rusk.getAttributeValue(Attributes.ATTACK_DAMAGE);

        // Enrage at half health: faster, hits harder, and he starts shouting.
        if (!c.raged && rusk.getHealth() <= max / 2) {
            // The rage flag makes this block run once per fight, at 36 HP with BOSS_HEALTH 72.
            c.raged = true;
            bubble(level, rusk, pick(level, ruskList("rage")));
            AttributeInstance speed = rusk.getAttribute(Attributes.MOVEMENT_SPEED);
            // Speed scales the current base value, so it compounds only if rage happened twice,
            // which the flag prevents.
            if (speed != null) speed.setBaseValue(speed.getBaseValue() * RAGE_SPEED);
            AttributeInstance dmg = rusk.getAttribute(Attributes.ATTACK_DAMAGE);
            // Damage is set outright to RAGE_DAMAGE.
            if (dmg != null) dmg.setBaseValue(RAGE_DAMAGE);
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, rusk.getX(), rusk.getEyeY() + 0.3,
                    rusk.getZ(), 6, 0.4, 0.3, 0.4, 0.0);
            // Each spoken event pushes the next taunt 100 ticks away so lines don't pile up.
            c.nextBark.put(rusk.getUUID(), now + 100);
        }
        // He talks at 75% and 25% health, and when his target is low.
        if (!c.said75 && rusk.getHealth() <= max * 0.75F) {
            // At most one of these three lines per tick; a hit from above 75% straight below 25%
            // says the 75 line first and the 25 line on the following tick.
            c.said75 = true;
            sayFrom(level, c, rusk, "hurt_75");
            c.nextBark.put(rusk.getUUID(), now + 100);
        } else if (!c.said25 && rusk.getHealth() <= max * 0.25F) {
            c.said25 = true;
            sayFrom(level, c, rusk, "hurt_25");
            c.nextBark.put(rusk.getUUID(), now + 100);
        } else if (target instanceof ServerPlayer tp && tp.getHealth() <= 6F && now >= c.nextLow) {
            // nextLow starts at 0, so the first low-health line can fire at once.
            c.nextLow = now + 300;
            sayFrom(level, c, rusk, "player_low");
            c.nextBark.put(rusk.getUUID(), now + 100);
        }
        // Now and then he speaks of a dead crew member.
        if (now >= c.nextBark.getOrDefault(rusk.getUUID(), now) && level.getRandom().nextFloat() < 0.3F) {
            // A guard counts as dead if no living guard with his name is within 64 blocks.
            List<String> dead = new ArrayList<>();
            // The four guard names, in the order their crew lines are looked up.
            for (String n : List.of("Grizzle", "Snitch", "Mott", "Varrick")) {
                if (level.getEntitiesOfClass(Pillager.class, rusk.getBoundingBox().inflate(64),
                        p -> isGuard(p) && p.isAlive() && n.equals(nameOf(p))).isEmpty()) dead.add(n);
            }
            // With every guard alive nothing is said and the taunt below takes the slot.
            if (!dead.isEmpty()) {
                // Categories are "crew_" plus the name, such as "crew_Grizzle".
                sayFrom(level, c, rusk, "crew_" + pick(level, dead));
                c.nextBark.put(rusk.getUUID(), now + 120 + level.getRandom().nextInt(80));
            }
        }
        // Regular fight taunts.
        if (now >= c.nextBark.getOrDefault(rusk.getUUID(), now)) {
            // A taunt when the bark timer is due; a missing timer counts as due now.
            List<String> pool = ruskList(c.raged ? "fight_angry" : "fight_calm");
            if (!pool.isEmpty()) bubble(level, rusk, pick(level, pool));
            c.nextBark.put(rusk.getUUID(), now + 120 + level.getRandom().nextInt(80));
        }

        // Charge rush at mid range.
        if (now < c.chargeUntil) {
            // During a charge he runs at CHARGE_SPEED, re-pathing to the target each tick.
            rusk.getNavigation().moveTo(target, CHARGE_SPEED);
            // Within 2 blocks the charge ends with a hit and a knockback.
            if (dist < 2.0) {
                // Clearing chargeUntil ends the charge after this hit, so it lands once.
                c.chargeUntil = 0;
                // The hit uses the attack damage read above and counts as a mob attack by him.
                target.hurtServer(level, level.damageSources().mobAttack(rusk), (float) damage);
                // The knockback is horizontal away from him, with a fixed upward 0.45.
                Vec3 push = target.position().subtract(rusk.position());
                push = new Vec3(push.x, 0, push.z);
                // Target and captain at the same spot leave the push out, as normalizing a zero
                // vector has no direction.
                if (push.lengthSqr() > 0.0001) {
                    // Scaled to 1.2 blocks per tick horizontally.
                    push = push.normalize().scale(1.2);
                    // The push is applied on the server, to the target entity.
                    target.push(push.x, 0.45, push.z);
                    // Marked so the new motion is sent out, not only applied on the server.
                    target.needsSync = true;
                }
                // Knockback sound played at the target's position.
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 1F, 0.8F);
            }
        } else if (now >= c.nextCharge && dist >= 5.0 && dist <= 14.0 && rusk.onGround()) {
            // A charge lasts up to 40 ticks; the next can start 280 to 359 ticks later.
            c.chargeUntil = now + 40;
            // The cooldown starts from the charge start, not its end.
            c.nextCharge = now + 280 + level.getRandom().nextInt(80);
            level.playSound(null, rusk.getX(), rusk.getEyeY(), rusk.getZ(),
                    SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 1F, 0.6F);
            level.sendParticles(ParticleTypes.CLOUD, rusk.getX(), rusk.getY() + 0.2,
                    rusk.getZ(), 8, 0.3, 0.05, 0.3, 0.02);
        }

        // Slash sweep when you stand close.
        if (now >= c.nextSlash && dist <= 3.2) {
            // Slash cooldown is 200 to 279 ticks.
            c.nextSlash = now + 200 + level.getRandom().nextInt(80);
            rusk.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, rusk.getX(), rusk.getEyeY(), rusk.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1F, 0.9F);
            // The sweep particle sits one block ahead along his look direction.
            Vec3 look = rusk.getLookAngle();
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, rusk.getX() + look.x, rusk.getY() + 1.0,
                    rusk.getZ() + look.z, 1, 0, 0, 0, 0);
            // Hits every living entity in range except himself, pillagers, villagers and a captive
            // FEnderman.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    rusk.getBoundingBox().inflate(3.2),
                    other -> other != rusk && other.isAlive()
                            && !(other instanceof Pillager)
                            && !(other instanceof FEnderman f && f.isCaptive())
                            && !(other instanceof Villager))) {
                // Each entity hit takes SLASH_SHARE of the attack damage.
                e.hurtServer(level, level.damageSources().mobAttack(rusk), (float) (damage * SLASH_SHARE));
            }
        }
    }

    /**
     * Ends the fight: stops him, keeps the bar at his current health, bows him, and opens the
     * final talk.
     */
    private static void goFinal(ServerLevel level, Pillager rusk) {
        // Runs once; allowDamage and ALLOW_DEATH can both call it on the same blow.
        if (state(rusk) == FINAL) return;
        setState(rusk, FINAL);
        rusk.setTarget(null);
        rusk.getNavigation().stop();
        Camp c = camp(rusk);
        c.chargeUntil = 0;
        if (c.bar != null) c.bar.setProgress(rusk.getHealth() / rusk.getMaxHealth());
        // The bowed animation runs 12000 ticks.
        anim(level, rusk, NpcAnimPayload.BOWED, 12000);
        // With no player in reach, tickCamp's FINAL branch reopens the talk later.
        ServerPlayer who = talker(level, rusk, c);
        if (who != null) finalTalk(level, rusk, who);
    }

    /**
     * Starts a new NpcTalk with one kneel line, if any, then the final wheel with nothing greyed.
     */
    private static void finalTalk(ServerLevel level, Pillager rusk, ServerPlayer player) {
        NpcTalk.Talk t = NpcTalk.start(player, rusk, RUSK);
        List<String> kneel = ruskList("kneel");
        if (!kneel.isEmpty()) t.say(pick(level, kneel), 40);
        // Mask 0 leaves every choice open.
        finalWheel(level, t, rusk, 0);
    }

    /**
     * The four final choices, in direction order: ask, spare, joke, finish.
     */
    private static void finalWheel(ServerLevel level, NpcTalk.Talk t, Pillager rusk, int mask) {
        // A missing "final" object leaves the talk with no wheel.
        JsonObject f = script == null ? null : script.getAsJsonObject("final");
        if (f == null) return;
        // keys is indexed by direction, so UP asks, DOWN spares, LEFT jokes, RIGHT finishes.
        String[] keys = {"ask", "spare", "joke", "finish"};
        List<String> replies = new ArrayList<>();
        // Each choice object needs a "you" string; its "her" array holds the possible answers.
        for (String k : keys) replies.add(f.getAsJsonObject(k).get("you").getAsString());
        // Every choice first plays the player's line and one random answer, then its outcome.
        t.wheel(replies, mask, dir -> {
            JsonObject o = f.getAsJsonObject(keys[dir]);
            t.you(o.get("you").getAsString(), 10);
            // A choice with no "her" lines makes pick fail on the empty list.
            t.say(pick(level, strings(o.getAsJsonArray("her"))), 20);
            // Only UP keeps the wheel open; every other direction leads to an ending.
            switch (dir) {
                // Asking greys UP (bit 0) and reopens the same wheel.
                case UP -> finalWheel(level, t, rusk, mask | 1);
                // DOWN spares him after the fight: outcome recorded, blade dropped, limping exit.
                case DOWN -> t.run(() -> {
                    CampManager.setRuskOutcome(level, SPARED_AFTER);
                    dropBlade(level, rusk);
                    startLeaving(level, rusk, true);
                });
                // LEFT and RIGHT both make him killable, with the kill scheduled KILL_DELAY ticks
                // later and the bar removed.
                default -> t.run(() -> {
                    // From this state on, damage and death go through and the captive is released.
                    setState(rusk, KILLABLE);
                    Camp c = camp(rusk);
                    c.killAt = level.getGameTime() + KILL_DELAY;
                    if (c.bar != null) {
                        c.bar.removeAllPlayers();
                        c.bar = null;
                    }
                });
            }
        });
    }

    /** Re-reads the story lines. */
    public static void reload() {
        // Both maps are cleared first so entries removed from the file don't linger; script is
        // reassigned only if the load gets that far.
        LINES.clear();
        CONVERSATIONS.clear();
        load();
    }

    /** The pillager's home position, if it has one. */
    public static @Nullable BlockPos home(Pillager p) {
        // Returns null when the pillager has no home set.
        return p.hasHome() ? p.getHomePosition() : null;
    }
}
