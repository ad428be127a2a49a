package net.quaneria.friendlyenderman.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.camp.CampManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Bram, the freed villager, and the story he walks through: from the camp
 * fire, through the talk wheel, along the road to the forge door.
 *
 * His lines live in {@code bram_story.json}.
 */
public final class BramStory {

    /** Bram's whole script. */
    public static final String FILE = "/data/friendlyenderman/bram_story.json";

    /** Tag marking a villager whose movement this story drives. */
    public static final String DRIVEN = "friendlyenderman.npc_driven";

    public static final boolean ENABLED = false;

    /** His state, kept as a villager tag. */
    public static final String STATE = "friendlyenderman.bram_state:";

    /** The player he follows, as a UUID tag. */
    public static final String OWNER = "friendlyenderman.bram_owner:";

    /** Bitmaps of road lines already said (see {@link #noRepeat}). */
    public static final String ROAD = "friendlyenderman.bram_road:";

    public static final String SLOW = "friendlyenderman.bram_slow:";

    public static final String NAME = "Bram";

    /**
     * 0 means no state. Checks use ">= FREED", so any new state must be numbered above FREED.
     */
    public static final int FREED = 1;
    public static final int WAITING = 2;

    /** Talking with the player on the wheel. */
    public static final int TALK = 3;

    /** Waiting until no captive enderman is held near the fire. */
    public static final int WAIT_ENDRINA = 4;
    public static final int FOLLOW = 5;
    public static final int HOME = 6;

    /** Handled by {@link ForgeScene}. */
    public static final int REUNION = 7;

    public static final int DONE = 8;

    /** Distance past which he asks the player to slow down. */
    public static final double SLOW_DOWN = 16.0;

    /** Close enough to stop walking. */
    public static final double CLOSE = 3.0;

    public static final double FIGHT_RANGE = 8.0;
    public static final float BLADE_DAMAGE = 10.0F;

    public static final double ARRIVE = 6.0;

    // the talk

    /** Every line out of the file, read once. */
    private static @Nullable JsonObject lines;

    static JsonObject lines() {
        if (lines == null) {
            try (InputStream in = BramStory.class.getResourceAsStream(FILE)) {
                lines = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (Exception e) {
                FriendlyEnderman.LOGGER.error("Couldn't read Bram's lines", e);
                lines = new JsonObject();
            }
        }
        return lines;
    }

    private static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        JsonArray a = lines().getAsJsonArray(key);
        if (a != null) {
            for (JsonElement e : a) out.add(e.getAsString());
        }
        return out;
    }

    private static String str(String key) {
        JsonElement e = lines().get(key);
        return e == null ? "" : e.getAsString();
    }

    /**
     * Says a run of {@code [line, delay]} pairs in one sitting.
     */
    private static void say(NpcTalk.Talk t, com.google.gson.JsonArray block) {
        for (JsonElement e : block) {
            JsonArray a = e.getAsJsonArray();
            t.say(a.get(0).getAsString(), a.get(1).getAsInt());
        }
    }

    // memory

    public static boolean isBram(Entity e) {
        return e instanceof Villager v && v.entityTags().contains("friendlyenderman.bram");
    }

    /**
     * Returns 0 when the tag is missing or can't be parsed. The tick treats 0 as a Bram that still
     * has to be caught up.
     */
    public static int state(Villager b) {
        for (String t : b.entityTags()) {
            if (t.startsWith(STATE)) {
                try {
                    return Integer.parseInt(t.substring(STATE.length()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    static void setState(Villager b, int s) {
        // The old tag is removed first, so only one state tag exists for state() to find.
        b.entityTags().removeIf(t -> t.startsWith(STATE));
        b.addTag(STATE + s);
        // Every state from FREED on marks him as driven by this story.
        if (s >= FREED) b.addTag(DRIVEN);
    }

    /**
     * A missing or malformed bitmap reads as 0, meaning no lines used yet.
     */
    private static long bits(Villager b, String tag) {
        for (String t : b.entityTags()) {
            if (t.startsWith(tag)) {
                try {
                    return Long.parseLong(t.substring(tag.length()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static void setBits(Villager b, String tag, long v) {
        b.entityTags().removeIf(t -> t.startsWith(tag));
        b.addTag(tag + v);
    }

    /** The player he follows, null if none is online. */
    static @Nullable ServerPlayer owner(ServerLevel level, Villager b) {
        for (String t : b.entityTags()) {
            if (t.startsWith(OWNER)) {
                try {
                    return level.getServer().getPlayerList()
                            .getPlayer(UUID.fromString(t.substring(OWNER.length())));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    static void setOwner(Villager b, Player p) {
        b.entityTags().removeIf(t -> t.startsWith(OWNER));
        b.addTag(OWNER + p.getUUID());
    }

    /**
     * Tag format is "x,y,z". Null if it is missing or malformed.
     */
    private static @Nullable BlockPos fire(Villager b) {
        for (String t : b.entityTags()) {
            if (t.startsWith("friendlyenderman.camp_fire:")) {
                String[] c = t.substring("friendlyenderman.camp_fire:".length()).split(",");
                try {
                    return new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The nearest living, non-spectating player within range. */
    static @Nullable ServerPlayer nearest(ServerLevel level, Villager b, double range) {
        ServerPlayer best = null;
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && p.isAlive() && p.distanceTo(b) <= range
                    && (best == null || p.distanceTo(b) < best.distanceTo(b))) {
                best = p;
            }
        }
        return best;
    }

    /** A speech bubble over his head for every player within 64 blocks. */
    private static void bubble(ServerLevel level, Villager b, String text) {
        Voice.talk(b, text);
        for (ServerPlayer p : level.players()) {
            if (p.distanceTo(b) <= 64) {
                String line = NpcTalk.fill(text, p);
                BubblePayload.send(p, b.getId(), line, true, BubblePayload.VILLAGER,
                        (int) Math.max(60, Math.min(200, 40 + line.length() * 1.6F)));
            }
        }
    }

    private static final class Clock {
        /**
         * Game-time deadlines. A zero deadline is already due.
         */
        long nextNag, nextRoad, nextSlow, nextHit, nextWait, nextBlocked;
        long walkSince;
    }

    /**
     * Per-Bram timers, keyed by UUID and never saved. Story state is kept in entity tags so that
     * it survives saving.
     */
    private static final Map<UUID, Clock> CLOCKS = new HashMap<>();
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    private static Clock clock(Villager b) {
        return CLOCKS.computeIfAbsent(b.getUUID(), u -> new Clock());
    }

    /**
     * Marks him freed and raises the oakhollow site at his camp fire.
     */
    public static void freed(ServerLevel level, Villager b) {
        setState(b, FREED);
        b.getNavigation().stop();
        level.playSound(null, b.getX(), b.getEyeY(), b.getZ(), SoundEvents.VILLAGER_CELEBRATE,
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        BlockPos fire = fire(b);
        if (fire != null) Oakhollow.ensureSite(level, fire);
    }

    /**
     * Walks to the fire, then talks to the nearest player and waits there.
     */
    private static void freedTick(ServerLevel level, Villager b) {
        // An open talk pauses his walking. This also stops a second step_out talk from starting.
        if (NpcTalk.talkingWith(b)) return;

        BlockPos fire = fire(b);
        Clock c = clock(b);
        long now = level.getGameTime();
        // Zero means not started. Clocks live only in memory, so a restart also restarts this
        // timeout.
        if (c.walkSince == 0) c.walkSince = now;

        // 12.25 is 3.5 squared and 49 is 7 squared. He counts as arrived within 3.5 blocks, within
        // 7 once his path ends, or after 800 ticks of walking.
        double d2 = fire == null ? 0 : b.distanceToSqr(Vec3.atCenterOf(fire));
        // Close enough, stalled near it, or walking too long.
        boolean there = fire == null || d2 <= 12.25
                || (d2 <= 49.0 && b.getNavigation().isDone())
                || now - c.walkSince > 800;

        if (!there) {
            if (b.getNavigation().isDone() || now % 40 == 0) {
                // He aims 2 blocks south of the fire's centre, not at the fire block itself.
                b.getNavigation().moveTo(fire.getX() + 0.5, fire.getY(), fire.getZ() + 2.5, 0.5);
            }
            return;
        }
        b.getNavigation().stop();
        ServerPlayer p = nearest(level, b, 24);
        lookAt(b, p);
        if (p == null) return;
        NpcTalk.Talk t = NpcTalk.start(p, b, NAME);
        say(t, lines().getAsJsonArray("step_out"));
        // Finishing or cancelling both move him to WAITING, so step_out is not said a second time.
        t.run(() -> setState(b, WAITING));
        t.onCancel(() -> setState(b, WAITING));
    }

    /**
     * Brings a Bram with no state into the story, from wherever he stands.
     */
    private static void catchUp(ServerLevel level, Villager b) {
        // Still a captive: just hold him still.
        if (b.entityTags().contains("friendlyenderman.captive")) {
            if (!b.entityTags().contains(DRIVEN)) {
                b.addTag(DRIVEN);
                b.getNavigation().stop();
            }
            return;
        }
        if (fire(b) == null) {
            BlockPos at = b.blockPosition();
            // Without a fire tag, the spot where he stands now becomes his fire.
            b.addTag("friendlyenderman.camp_fire:" + at.getX() + "," + at.getY() + "," + at.getZ());
        }
        // Already armed: go straight to the talk once a player is near.
        if (b.entityTags().contains("friendlyenderman.bram_armed")) {
            // Already armed: he jumps straight to the talk, but only once a player is within 8
            // blocks.
            ServerPlayer p = nearest(level, b, 8);
            if (p != null) {
                setState(b, FREED);
                setOwner(b, p);
                BlockPos fire = fire(b);
                if (fire != null) Oakhollow.ensureSite(level, fire);
                talk(level, b, p);
            }
            return;
        }
        // Neither captive nor armed: he starts the story as freshly freed.
        freed(level, b);
    }

    /**
     * Says a "blocked" line when the nearest player can be reached.
     */
    public static void blocked(ServerLevel level, Villager b) {
        Clock c = clock(b);
        long now = level.getGameTime();
        ServerPlayer p = nearest(level, b, 12);
        if (p == null || now < c.nextBlocked) return;
        // A blocked line is only said when a path to the player exists.
        Path path = b.getNavigation().createPath(p.blockPosition(), 1);
        if (path == null || !path.canReach()) return;
        List<String> l = list("blocked");
        if (!l.isEmpty()) bubble(level, b, l.get(level.getRandom().nextInt(l.size())));
        // At most one blocked line per 600 ticks.
        c.nextBlocked = now + 600;
    }

    public static void commandFree(ServerLevel level, Villager b, ServerPlayer player, ItemStack blade) {
        // Set first so that giveSword's state check passes.
        setState(b, FREED);
        b.removeTag("friendlyenderman.captive");
        giveSword(level, b, player, blade);
    }

    /**
     * Hands him a sword. Only accepted while he is freed or waiting.
     */
    public static boolean giveSword(ServerLevel level, Villager b, ServerPlayer player, ItemStack sword) {
        int s = state(b);
        // Returns false in any other state; nothing is equipped or tagged then.
        if (s != WAITING && s != FREED) return false;
        // He holds a one-item copy; the given stack is not changed here.
        b.setItemSlot(EquipmentSlot.MAINHAND, sword.copyWithCount(1));
        // The blade never drops.
        b.setDropChance(EquipmentSlot.MAINHAND, 0);
        b.addTag("friendlyenderman.bram_armed");
        setOwner(b, player);
        level.playSound(null, b.getX(), b.getEyeY(), b.getZ(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        FEnderman.award(level, player, "return_to_sender");
        BlockPos fire = fire(b);
        if (fire != null) Oakhollow.ensureSite(level, fire);
        talk(level, b, player);
        return true;
    }

    // the wheel

    /**
     * Opens the handover talk and the main wheel.
     */
    private static void talk(ServerLevel level, Villager b, ServerPlayer player) {
        setState(b, TALK);
        b.getNavigation().stop();
        NpcTalk.Talk t = NpcTalk.start(player, b, NAME);
        say(t, lines().getAsJsonArray("handover"));
        // The asked array is shared by every wheel in this talk, so answers stay marked while the
        // player moves between the two wheels.
        mainWheel(level, t, b, 0, new boolean[4]);
        // Leaving the talk keeps the state at TALK. The tick then reopens the handover and the
        // wheel with a player within 8 blocks.
        t.onCancel(() -> { /* stays in TALK and is picked up again */ });
    }

    private static List<String> mainReplies() {
        JsonObject w = lines().getAsJsonObject("wheel");
        return List.of(w.get("ask").getAsString(), w.get("kind").getAsString(),
                w.get("joke").getAsString(), w.get("cold").getAsString());
    }

    private static void mainWheel(ServerLevel level, NpcTalk.Talk t, Villager b, int mask, boolean[] asked) {
        List<String> r = mainReplies();
        t.wheel(r, mask, dir -> {
            t.you(r.get(dir), 10);
            if (dir == UP) {
                askWheel(level, t, b, asked);
                return;
            }
            List<String> reply = list(dir == DOWN ? "reply_kind" : dir == LEFT ? "reply_joke" : "reply_cold");
            // The reply list must not be empty, since nextInt(0) throws. The same holds for "fire"
            // and "wait_endrina".
            t.say(reply.get(level.getRandom().nextInt(reply.size())), 40);
            say(t, lines().getAsJsonArray("favour"));
            t.run(() -> {
                setState(b, WAIT_ENDRINA);
                // The first wait line comes no sooner than 100 ticks later.
                clock(b).nextWait = level.getGameTime() + 100;
            });
        });
    }

    private static void askWheel(ServerLevel level, NpcTalk.Talk t, Villager b, boolean[] asked) {
        JsonArray qs = lines().getAsJsonArray("questions");
        int count = 0;
        for (boolean x : asked) count += x ? 1 : 0;
        String back = str("back");
        // Wheel slot to question; the last slot is "back" until something was asked.
        int[] slot = {0, 2, 1, count == 0 ? -1 : 3};
        List<String> replies = new ArrayList<>();
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            replies.add(slot[i] < 0 ? back : qs.get(slot[i]).getAsJsonObject().get("q").getAsString());
            // Bit i of the mask greys out wheel slot i, so questions already answered stay greyed
            // each time this wheel is rebuilt.
            if (slot[i] >= 0 && asked[slot[i]]) mask |= 1 << i;
        }
        t.wheel(replies, mask, dir -> {
            int q = slot[dir];
            if (q < 0) {
                t.you(back, 10);
                mainWheel(level, t, b, 0, asked);
                return;
            }
            asked[q] = true;
            JsonObject o = qs.get(q).getAsJsonObject();
            t.you(o.get("q").getAsString(), 10);
            if (o.has("a_by_rusk")) {
                int outcome = CampManager.ruskOutcome(level);
                // Outcome 3 selects "killed" and 2 selects "spared_after". Any other value selects
                // "spared_before".
                String key = outcome == 3 ? "killed"
                           : outcome == 2 ? "spared_after" : "spared_before";
                say(t, o.getAsJsonObject("a_by_rusk").getAsJsonArray(key));
            } else {
                say(t, o.getAsJsonArray("a"));
            }
            // All four asked: back to the main wheel with "ask" greyed out.
            if (asked[0] && asked[1] && asked[2] && asked[3]) {
                t.you(back, 10);
                // Mask 1 greys slot 0, "ask", because nothing is left to ask.
                mainWheel(level, t, b, 1, asked);
            } else {
                askWheel(level, t, b, asked);
            }
        });
    }

    // the walking

    private static void tick(ServerLevel level) {
        refreshLooks();
        // Runs every 5th game tick, after refreshing held looks, which happens every tick. Any
        // "now % N == 0" check further down only fires if N is a multiple of 5; 40 and 20 both
        // are.
        if (level.getGameTime() % 5 != 0) return;
        // Gathers Brams within 96 blocks of any player; overlapping boxes can find the same one
        // twice. A Bram farther from every player is not ticked.
        List<Villager> brams = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            for (Villager v : level.getEntitiesOfClass(Villager.class,
                    p.getBoundingBox().inflate(96), BramStory::isBram)) {
                if (!brams.contains(v)) brams.add(v);
            }
        }
        for (Villager b : brams) {
            int s = state(b);
            // He is always a weaponsmith of at least level 2.
            if (!b.getVillagerData().profession().is(VillagerProfession.WEAPONSMITH)) {
                b.setVillagerData(b.getVillagerData()
                        .withProfession(level.registryAccess(), VillagerProfession.WEAPONSMITH)
                        .withLevel(Math.max(2, b.getVillagerData().level())));
                b.setVillagerXp(Math.max(20, b.getVillagerXp()));
            }
            if (s == 0) { catchUp(level, b); continue; }
            switch (s) {
                case FREED -> freedTick(level, b);
                case WAITING -> waiting(level, b);
                case TALK -> {
                    // Talk was left: restart it with a player nearby.
                    if (!NpcTalk.talkingWith(b)) {
                        ServerPlayer p = owner(level, b);
                        // The stored owner is kept unless offline or more than 8 blocks away.
                        if (p == null || p.distanceTo(b) > 8) p = nearest(level, b, 8);
                        lookAt(b, nearest(level, b, 16));
                        if (p != null) { setOwner(b, p); talk(level, b, p); }
                    }
                }
                case WAIT_ENDRINA -> waitEndrina(level, b);
                case FOLLOW -> follow(level, b);
                case HOME -> home(level, b);
                case REUNION -> ForgeScene.reunionTick(level, b);
                case DONE -> ForgeScene.doneTick(level, b);
                default -> { }
            }
        }
    }

    /** Who each mob keeps looking at. */
    private static final Map<Mob, LivingEntity> LOOKS = new HashMap<>();

    /**
     * Passing null drops any held look for him.
     */
    static void lookAt(Villager b, @Nullable LivingEntity e) {
        if (e == null) { LOOKS.remove(b); return; }
        LOOKS.put(b, e);
        b.getLookControl().setLookAt(e, 30, 30);
    }

    // Renews each held look every tick; drops it once either side is gone,
    // in another level, or more than 48 blocks apart.
    private static void refreshLooks() {
        LOOKS.entrySet().removeIf(en -> {
            Mob m = en.getKey();
            LivingEntity t = en.getValue();
            if (m.isRemoved() || !m.isAlive() || t.isRemoved() || !t.isAlive()
                    || m.level() != t.level() || m.distanceToSqr(t) > 48 * 48) return true;
            m.getLookControl().setLookAt(t, 30, 30);
            return false;
        });
    }

    private static void waiting(ServerLevel level, Villager b) {
        BlockPos fire = fire(b);
        if (fire == null || b.distanceToSqr(Vec3.atCenterOf(fire)) <= 12.25) {
            b.getNavigation().stop();
        } else if (b.getNavigation().isDone()) {
            b.getNavigation().moveTo(fire.getX() + 0.5, fire.getY(), fire.getZ() + 2.5, 0.5);
        }
        ServerPlayer p = nearest(level, b, 6.0);
        lookAt(b, p != null ? p : nearest(level, b, 16));
        Clock c = clock(b);
        if (p != null && level.getGameTime() >= c.nextNag) {
            List<String> l = list("fire");
            bubble(level, b, l.get(level.getRandom().nextInt(l.size())));
            c.nextNag = level.getGameTime() + 400;
        }
        // The sword comes from the player, so he has to act.
    }

    /**
     * Waits while a captive enderman is held near the fire, then hands over
     * the map and starts following.
     */
    private static void waitEndrina(ServerLevel level, Villager b) {
        BlockPos fire = fire(b);
        ServerPlayer p = owner(level, b);
        lookAt(b, p != null && p.distanceTo(b) < 24 ? p : nearest(level, b, 16));
        // Any captive enderman within 48 blocks of the fire counts as held.
        boolean held = fire != null && !level.getEntitiesOfClass(FEnderman.class,
                new AABB(fire).inflate(48), FEnderman::isCaptive).isEmpty();
        Clock c = clock(b);
        if (held) {
            if (level.getGameTime() >= c.nextWait && p != null && p.distanceTo(b) < 24) {
                List<String> l = list("wait_endrina");
                bubble(level, b, l.get(level.getRandom().nextInt(l.size())));
                c.nextWait = level.getGameTime() + 600;
            }
            return;
        }
        // Owner gone or far away: whoever is nearest takes over.
        if (p == null || p.distanceTo(b) > 24) {
            p = nearest(level, b, 24);
            if (p == null) return;
            setOwner(b, p);
        }
        ItemStack map = Oakhollow.map(level);
        // With no map yet he stays in WAIT_ENDRINA and tries again on a later run.
        if (map == null) return;
        giveMap(level, b, p, map);
        bubble(level, b, str("map_line"));
        setState(b, FOLLOW);
        // The first road line comes no sooner than 600 ticks after the map.
        c.nextRoad = level.getGameTime() + 600;
    }

    /** Hands the oakhollow map over, dropping it if the inventory is full. */
    private static void giveMap(ServerLevel level, Villager b, ServerPlayer p, ItemStack map) {
        b.swing(InteractionHand.MAIN_HAND, true);
        // If the inventory can't take it, the map is dropped at the player's feet.
        if (!p.getInventory().add(map)) {
            level.addFreshEntity(new ItemEntity(
                    level, p.getX(), p.getY() + 0.5, p.getZ(), map));
        }
        level.playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    // the road

    /**
     * Follows the owner, fights nearby monsters and talks along the way,
     * until he is near the forge door.
     */
    private static void follow(ServerLevel level, Villager b) {
        ServerPlayer p = owner(level, b);
        long now = level.getGameTime();
        Clock c = clock(b);

        // HOME starts within 24 blocks of the forge door, and only once Oakhollow is built.
        BlockPos door = Oakhollow.built(level) ? Oakhollow.forgeDoor(level) : null;
        if (door != null && b.distanceToSqr(Vec3.atBottomCenterOf(door)) < 24 * 24) {
            setState(b, HOME);
            return;
        }

        // Fighting comes before the owner check, so he still fights with his owner offline.
        LivingEntity foe = foe(level, b, p);
        if (foe != null) {
            lookAt(b, foe);
            // He closes to within 2.2 blocks, then strikes at most once per 20 ticks.
            if (b.distanceTo(foe) > 2.2) {
                b.getNavigation().moveTo(foe, 0.75);
            } else if (now >= c.nextHit) {
                b.getNavigation().stop();
                b.swing(InteractionHand.MAIN_HAND, true);
                foe.hurtServer(level, level.damageSources().mobAttack(b), BLADE_DAMAGE);
                // Knock the foe back horizontally.
                net.minecraft.world.phys.Vec3 push =
                        foe.position().subtract(b.position());
                push = new net.minecraft.world.phys.Vec3(push.x, 0, push.z);
                // Skips the push when both stand at nearly the same x/z, since there is no
                // direction to push.
                if (push.lengthSqr() > 1.0E-4) {
                    push = push.normalize().scale(0.4);
                    foe.push(push.x, 0.2, push.z);
                }
                level.playSound(null, b.getX(), b.getEyeY(), b.getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.NEUTRAL, 1.0F, 1.0F);
                c.nextHit = now + 20;
            }
            return;
        }

        if (p == null || p.level() != level || p.isSpectator()) {
            b.getNavigation().stop();
            return;
        }
        double dist = b.distanceTo(p);
        lookAt(b, p);

        if (dist > CLOSE) {
            // Past 48 blocks he walks 32 blocks along the line towards the player. Example: a
            // player 80 blocks east gives a target 32 blocks east.
            if (dist > 48) {
                // Too far to path to: head 32 blocks towards the player.
                net.minecraft.world.phys.Vec3 to = b.position().add(
                        p.position().subtract(b.position()).normalize().scale(32));
                if (b.getNavigation().isDone() || now % 40 == 0)
                    b.getNavigation().moveTo(to.x, to.y, to.z, 0.7);
            } else if (b.getNavigation().isDone() || now % 20 == 0) {
                // He goes faster when more than 8 blocks behind.
                b.getNavigation().moveTo(p, dist > 8 ? 0.7 : 0.55);
            }
        } else {
            b.getNavigation().stop();
        }

        // Falling behind: ask the player to slow down.
        if (dist > SLOW_DOWN && dist < 96 && now >= c.nextSlow) {
            // Slow lines reset when used up, so they keep cycling for as long as he falls behind.
            String line = noRepeat(level, b, SLOW, list("slow"), true);
            if (line != null) bubble(level, b, line);
            c.nextSlow = now + 240;
            // Keeps a road line from coming right after a slow line.
            c.nextRoad = Math.max(c.nextRoad, now + 200);
        } else if (dist <= SLOW_DOWN && now >= c.nextRoad) {
            // Road lines 24-35 are about Endrina: said only while a free
            // one is nearby.
            List<String> road = list("road");
            boolean endrina = !level.getEntitiesOfClass(FEnderman.class,
                    b.getBoundingBox().inflate(SLOW_DOWN), f -> !f.isCaptive()).isEmpty();
            List<String> pool = new ArrayList<>();
            for (int i = 0; i < road.size(); i++) {
                boolean aboutHer = i >= 24 && i <= 35;
                // Lines about her become null instead of being removed, so each index keeps
                // matching its bit in the ROAD bitmap.
                pool.add(aboutHer && !endrina ? null : road.get(i));
            }
            // Road lines never reset, so each one is said at most once. After all of them are
            // used, none are said at all.
            String line = noRepeat(level, b, ROAD, pool, false);
            if (line != null) bubble(level, b, line);
            // The next road line comes 900 to 1499 ticks later.
            c.nextRoad = now + 900 + level.getRandom().nextInt(600);
        }
    }

    /**
     * Picks a random line not yet said, remembering used ones in a tag
     * bitmap. Null entries are skipped. When all are used, {@code reset}
     * starts over, otherwise null is returned.
     */
    private static @Nullable String noRepeat(ServerLevel level, Villager b, String tag,
            List<String> all, boolean reset) {
        long used = bits(b, tag);
        List<Integer> free = new ArrayList<>();
        // Only the first 63 entries can ever be offered, since one long holds the bitmap. Example:
        // used = 5 (bits 0 and 2) with four lines leaves indices 1 and 3 free.
        for (int i = 0; i < all.size() && i < 63; i++) {
            if ((used & (1L << i)) == 0 && all.get(i) != null) free.add(i);
        }
        if (free.isEmpty()) {
            if (!reset) return null;
            used = 0;
            for (int i = 0; i < all.size() && i < 63; i++) free.add(i);
        }
        int i = free.get(level.getRandom().nextInt(free.size()));
        setBits(b, tag, used | (1L << i));
        return all.get(i);
    }

    /**
     * The nearest monster near him (no creepers or endermen), else one
     * targeting the player close by.
     */
    private static @Nullable LivingEntity foe(ServerLevel level, Villager b, @Nullable ServerPlayer p) {
        LivingEntity best = null;
        for (Mob m : level.getEntitiesOfClass(
                Mob.class,
                b.getBoundingBox().inflate(FIGHT_RANGE),
                e -> (Object) e instanceof Enemy && e.isAlive() && !((Object) e instanceof Creeper)
                        && !(e instanceof FEnderman))) {
            if (best == null || m.distanceTo(b) < best.distanceTo(b)) best = m;
        }
        // Otherwise something going after the player.
        if (best == null && p != null && p.distanceTo(b) < 16) {
            for (Mob m : level.getEntitiesOfClass(
                    Mob.class,
                    p.getBoundingBox().inflate(6),
                    e -> (Object) e instanceof Enemy && e.isAlive() && e.getTarget() == p
                            && !((Object) e instanceof Creeper))) {
                // Takes the last mob the search returns, not the nearest.
                best = m;
            }
        }
        return best;
    }

    /** Walks to the forge door and starts the forge scene there. */
    private static void home(ServerLevel level, Villager b) {
        BlockPos door = Oakhollow.forgeDoor(level);
        if (door == null) return;
        // Squared distance, so within about 2.45 blocks of the door's bottom centre.
        if (b.distanceToSqr(Vec3.atBottomCenterOf(door)) > 6.0) {
            if (b.getNavigation().isDone() || level.getGameTime() % 40 == 0)
                b.getNavigation().moveTo(door.getX() + 0.5, door.getY(), door.getZ() + 0.5, 0.6);
        } else {
            b.getNavigation().stop();
            lookAt(b, nearest(level, b, 12));
            ForgeScene.tryStart(level, b);
        }
    }

    private BramStory() {}

    public static void register() {
        // Loads the lines at startup, so a read error is logged before the story runs. A missing
        // file leaves an empty object, so every list is empty and every string is "".
        lines();
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            // The story only runs in the overworld.
            if (level.dimension() == Level.OVERWORLD) tick(level);
        });
        // Once freed, Bram takes no damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount)
                -> !(entity instanceof Villager v && isBram(v) && state(v) >= FREED));
    }

    /**
     * Right-clicked with an empty hand while following and no oakhollow map
     * in the inventory: hands over another map. {@code false} otherwise.
     */
    public static boolean interact(ServerLevel level, Villager b, ServerPlayer p) {
        // Needs an empty main hand, and no map anywhere in the main inventory.
        if (state(b) != FOLLOW || !p.getMainHandItem().isEmpty()) return false;
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
            if (Oakhollow.isMap(s)) return false;
        }
        ItemStack map = Oakhollow.map(level);
        if (map == null) return false;
        giveMap(level, b, p, map);
        setOwner(b, p);
        return true;
    }

    static Component name() { return Component.literal(NAME); }
}
