package net.quaneria.friendlyenderman.entity;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.entity.speech.WildReactions;
import net.quaneria.friendlyenderman.entity.speech.WorldWords;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Makes wild Endermen comment on what is happening near them: world events, player
 * actions, what they see and carry, and being hurt. Uses the wild speech system
 * ({@link WildTalkManager}).
 */
public final class WildReactManager {
    /**
     * Holds only static state and hooks, so it is never instantiated.
     */
    private WildReactManager() {
    }

    /**
     * An Enderer within this distance may notice an event and speak up.
     */
    public static final double SEE_RANGE = 16.0;
    /**
     * Random gap between one Enderer's ambient comments (20 ticks per second).
     */
    public static final int COMMENT_MIN = 600;
    /**
     * Exclusive upper bound: the gap is drawn as COMMENT_MIN + nextInt(600), so 600 to 1199 ticks.
     */
    public static final int COMMENT_MAX = 1200;
    /**
     * After commenting on a player's area, the whole area stays quiet this long (10 to 15 seconds).
     */
    public static final int AREA_MIN = 200;
    /**
     * Exclusive upper bound: AREA_MIN + nextInt(100) gives 200 to 299 ticks.
     */
    public static final int AREA_MAX = 300;
    /**
     * Same event near the same player isn't repeated inside this window (2 minutes).
     */
    public static final int SAME_TRIGGER = 2400;
    /**
     * Urgent spots are not global either. Once one speaks for an Enderman, that Enderman
     * waits this long before another urgent line.
     */
    public static final int URGENT_GAP = 60;
    /**
     * After a fight, an Enderer stays upset this long, then says its one "calm down"
     * remark when the moment passes.
     */
    public static final int CALM_AFTER = 600;
    /**
     * An Enderer remembers a mob for ~5 minutes before reacting to it again.
     */
    public static final int MOB_MEMORY = 6000;
    /**
     * At most this many wild Enderers talk at once near one spot.
     */
    public static final int MAX_TALKING = 3;
    /**
     * Chance a listening Enderer answers a line it just heard.
     */
    public static final float REPLY_CHANCE = 0.33F;
    /**
     * An Enderer answers a one-liner from this far away, even without seeing it.
     */
    public static final double REPLY_RANGE = 4.0;

    /**
     * Per-Enderer cooldowns (UUID keys).
     */
    private static final Map<UUID, Long> NEXT_COMMENT = new HashMap<>();
    /**
     * Only consulted for urgent triggers, which ignore NEXT_COMMENT entirely.
     */
    private static final Map<UUID, Long> NEXT_URGENT = new HashMap<>();
    /**
     * Per-player gap between two area comments.
     */
    private static final Map<UUID, Long> AREA_NEXT = new HashMap<>();
    /**
     * Key "playerId|trigger" -> last time this event was said to that player nearby.
     */
    private static final Map<String, Long> TRIGGER_AT = new HashMap<>();
    /**
     * Last variant indexes per reaction, so a line is not re-said too soon.
     */
    private static final Map<String, Deque<Integer>> RECENT = new HashMap<>();
    /**
     * Enderer -> game time until which it is still talking (reply coordination).
     */
    private static final Map<UUID, Long> SPEAKING_UNTIL = new HashMap<>();
    /**
     * Enderer -> time it was last hurt (for the post-fight calm-down).
     */
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();
    /**
     * Enderer -> when it stopped being upset (see upsetNear).
     */
    private static final Map<UUID, Long> CALMED_AT = new HashMap<>();
    /**
     * "endererId|mobId" -> time the Enderer last reacted to that mob.
     */
    private static final Map<String, Long> MOBS_SEEN = new HashMap<>();
    /**
     * Per-player change trackers and quiet-time counters.
     */
    private static final Map<UUID, PlayerState> PLAYERS = new HashMap<>();

    /**
     * Last values seen for one player. Each once-a-second check compares against them, so a line
     * fires on the change and not on every check while the state lasts.
     */
    private static final class PlayerState {
        boolean nearAny, sneaking, gliding, flying, pumpkin, pearl, eating, drinking,
                swimming, lava, burning, lowHealth, weapon, sprinting, crowd, otherHuman;
        /**
         * "" means not riding, matching what rideKind's caller stores when there is no vehicle.
         */
        String vehicle = "";
        /**
         * -1 means not read yet, so the first check records the level without a "levels up" line.
         */
        int xpLevel = -1;
        /**
         * "" means no set yet (no armor, or a single piece), matching armorKey.
         */
        String armor = "";
        /**
         * Null until the first check, so joining in any mode says nothing.
         */
        net.minecraft.world.level.GameType mode;
        Set<String> effects = new java.util.HashSet<>();
        long awaySince, stillSince, lastDeath;
        Vec3 lastPos = Vec3.ZERO;
        /**
         * consecutive checks the player has looked at the same Enderer
         */
        int stareTicks;
        /**
         * Entity id (not UUID) of the Enderer being stared at, or -1 for none.
         */
        int stareTarget = -1;
        /**
         * blocks broken in the current quick stretch, for the "break a lot" line
         */
        long breakWindowStart;
        /**
         * Breaks counted since breakWindowStart. Only the eighth one in a window triggers
         * "break_many".
         */
        int breaks;
    }

    /**
     * One queued line awaiting its delay (so back-and-forth reads naturally).
     */
    private record Queued(ServerLevel level, EnderMan speaker, String text, String emote, int gesture, long at,
                          @Nullable Entity lookAt) {
    }

    /**
     * Shared by every level. Each level's tick plays only its own entries, so entries for another
     * level wait in the list.
     */
    private static final List<Queued> QUEUE = new ArrayList<>();

    /**
     * Overworld day clock last seen, to catch time JUMPS (sleeping, /time, command block).
     */
    private static final Map<Level, Long> LAST_DAYTIME = new HashMap<>();
    /**
     * Difficulty and rain are tracked per level like the day clock. A null previous value means
     * first sight, which only records.
     */
    private static final Map<Level, String> LAST_DIFFICULTY = new HashMap<>();
    private static final Map<Level, Boolean> LAST_RAIN = new HashMap<>();

    /**
     * baby Endermen already marked as "far from the parent", so the line fires once per wander
     */
    private static final java.util.Set<UUID> BABY_FAR = new java.util.HashSet<>();

    /**
     * A comment scheduled for later: the target Enderer, the trigger, and when it lands.
     */
    private record Later(ServerLevel level, java.util.UUID who, String trigger, long at,
                         java.util.@Nullable UUID subject) {
    }

    /**
     * Like QUEUE, shared by all levels and drained only by the level the entry names.
     */
    private static final List<Later> LATER = new ArrayList<>();

    /**
     * Trigger -> the first_* story it becomes the first time a baby Enderman meets it.
     */
    private static final Map<String, String> FIRSTS = new HashMap<>();

    static {
        // Seeing the world for the first time: ambient and world-event firsts share the
        // first_* story, each kept to the FIRST thing the baby ever meets of that kind.
        String[][] MAP = {
                {"rain_shelter", "first_rain"},
                {"hurt_rain", "first_rain"}, {"rain_found_cover", "first_rain"},
                {"rain_starts", "first_rain"},
                {"time_night", "first_night"}, {"sky_midnight", "first_night"},
                {"weather_thunder", "first_thunder"}, {"see_lightning", "first_thunder"},
                {"weather_snow", "first_snow"}, {"stand_snow", "first_snow"},
                {"player_approach", "first_human"},
                {"near_water", "first_water"},
                {"see_zombie", "first_monster"}, {"see_skeleton", "first_monster"},
                {"see_creeper", "first_monster"}, {"see_spider", "first_monster"},
                {"see_monster", "first_monster"}, {"see_husk", "first_monster"},
                {"see_drowned", "first_monster"},
                {"dim_end", "first_end"}, {"dim_nether", "first_nether"},
                {"time_morning", "first_sunrise"}, {"sky_sunrise", "first_sunrise"},
                {"see_villager", "first_villager"}, {"baby_picks_flower", "first_flower"},
                {"place_underground", "first_cave"}, {"sky_full_moon", "first_full_moon"},
                {"see_enderer_baby", "first_friend"},
        };
        // A trigger maps to one first_* story. Several triggers may share a story, and the baby
        // marks the story, so only the first of them counts.
        for (String[] m : MAP) FIRSTS.put(m[0], m[1]);
    }

    /**
     * After calm_down, the Enderer still counts as upset for upsetNear during these 200 ticks (10
     * seconds).
     */
    public static final long UPSET_QUIET_AFTER = 200L;
    /**
     * the entity the last see_* line was about, handed to the speaker to look at
     */
    private static @Nullable Entity lastSeen;

    /**
     * Call once. Every call adds another set of listeners, and each event would then be handled
     * twice.
     */
    public static void register() {
        // Runs at the end of every level's tick, so all the timing below is per level.
        ServerTickEvents.END_LEVEL_TICK.register(WildReactManager::tick);
        BabyPlay.register();

        // WORLD. Block breaks: report the kind of block, the details live in the line.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            // Only server-side breaks by real server players count. Client-side and fake-player
            // calls fall through.
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) broke(sl, sp, state);
        });

        // PLAYER. Specific block use.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp && !player.isSpectator()) {
                BlockState s = level.getBlockState(hit.getBlockPos());
                ItemStack held = player.getItemInHand(hand);
                // TNT and end-portal-frame uses take priority over the generic use key, because
                // the held item changes what the use means.
                String key = s.is(Blocks.TNT) && (held.is(Items.FLINT_AND_STEEL) || held.is(Items.FIRE_CHARGE))
                        ? "player_lights_tnt"
                        : s.is(Blocks.END_PORTAL_FRAME) && held.is(Items.ENDER_EYE) ? "use_end_portal_frame"
                        : player.isSecondaryUseActive() && !held.isEmpty() ? null // sneak-use to place on top
                        : useKey(s);
                if (key != null) nearby(sl, sp, key, sp.position(), sp);
            }
            // Always PASS, so listening here never cancels or changes the interaction.
            return InteractionResult.PASS;
        });
        // PLAYER. Item use in the air.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp && !player.isSpectator()) {
                ItemStack held = player.getItemInHand(hand);
                String key = held.is(Items.ENDER_PEARL) ? "player_throws_pearl"
                        : held.is(Items.FIREWORK_ROCKET) && !player.isFallFlying() ? "player_firework" // gliding handles its own
                        : held.is(Items.SNOWBALL) ? "player_snowball"
                        : held.is(Items.EGG) ? "player_egg"
                        : held.is(Items.SPYGLASS) ? "player_spyglass"
                        : held.is(Items.GOAT_HORN) ? "player_horn" : null;
                if (key != null) nearby(sl, sp, key, sp.position(), sp);
            }
            return InteractionResult.PASS;
        });
        // PLAYER. Entity interaction.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp && !player.isSpectator()) {
                ItemStack held = player.getItemInHand(hand);
                String key = entity instanceof Sheep && held.is(Items.SHEARS) ? "player_shears_sheep"
                        : held.is(Items.LEAD) && entity instanceof Mob ? "player_uses_lead"
                        : held.is(Items.NAME_TAG) && entity instanceof LivingEntity ? "player_names_mob" : null;
                if (key != null) nearby(sl, sp, key, sp.position(), sp);
            }
            return InteractionResult.PASS;
        });
        // DEATH. A player or a wild Enderman dies.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity.level() instanceof ServerLevel level)) return;
            if (entity instanceof ServerPlayer sp) {
                playerDied(level, sp);
            } else if (entity instanceof EnderMan e && !(e instanceof FEnderman f && (f.isTame() || f.isEndy()))) {
                nearby(level, null, "see_enderman_die", e.position(), e);
            }
        });
        // HURT. Reacts to being hit: the wild Enderer speaks.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Only damage that got through and left the Enderman alive counts. Blocked hits and
            // killing blows say nothing.
            if (taken > 0 && entity.isAlive()) {
                if (entity.level() instanceof ServerLevel level && entity instanceof EnderMan e
                        && !(e instanceof FEnderman f && (f.isTame() || f.isEndy()))) hurt(level, e, source);
            }
            // A player hit an Enderer: let the baby play know.
            if (entity instanceof EnderMan) {
                Entity attacker = source.getEntity();
                if (attacker instanceof ServerPlayer sp) BabyPlay.playerHitEnderer(sp);
            }
        });
        // COMBAT. A player killed something.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, killer, victim, source) -> {
            if (killer instanceof ServerPlayer sp) {
                if (victim instanceof EnderMan en && !(en instanceof FEnderman f && (f.isTame() || f.isEndy()))) {
                    // A killed baby first tries the baby-specific line. Only if nobody could say
                    // it does the general Enderer-kill line run. The || short-circuits, so the
                    // second call happens only on failure.
                    if (!(en instanceof FEnderman f1 && f1.isBabyEnderman())
                            || !nearby(level, sp, "player_kills_enderer_baby", victim.position(), sp))
                        nearby(level, sp, "player_kills_enderer", victim.position(), sp);
                } else if (!(victim instanceof EnderMan)) {
                    String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
                    // For example, a baby zombie gives "player_kills_baby_zombie" and an adult cow
                    // gives "player_kills_cow".
                    String specific = "player_kills_" + (victim.isBaby() ? "baby_" + id : id);
                    // Most specific first: per-type line, then creeper/boss, then the
                    // monster/villager/animal fallback. The first line said stops the chain.
                    if (nearby(level, sp, specific, victim.position(), sp)) return;
                    String special = id.equals("creeper") ? "player_kills_creeper"
                            : java.util.Set.of("ender_dragon", "wither", "warden", "elder_guardian").contains(id)
                            ? "player_kills_boss" : null;
                    String fallback = victim instanceof Monster ? "player_kills_monster"
                            : victim instanceof net.minecraft.world.entity.npc.villager.AbstractVillager ? "player_kills_villager"
                            : "player_kills_animal";
                    if (special == null || !nearby(level, sp, special, victim.position(), sp))
                        nearby(level, sp, fallback, victim.position(), sp);
                }
            }
        });
        // PLAYER. Respawn (only a real death respawn: alive=false).
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (!alive && newPlayer.level() instanceof ServerLevel level)
                nearby(level, newPlayer, "player_respawns", newPlayer.position(), newPlayer);
        });
        // PLAYER. Woke up: "night_skipped" if it is day outside now.
        EntitySleepEvents.STOP_SLEEPING.register((entity, pos) -> {
            if (entity instanceof ServerPlayer sp && entity.level() instanceof ServerLevel level)
                nearby(level, sp, level.isBrightOutside() ? "night_skipped" : "player_wakes",
                        sp.position(), sp);
        });
    }

    /**
     * The audience keys this Enderer speaks for: trait, nitwit, family roles and gender.
     */
    static List<String> kinds(ServerLevel level, EnderMan e) {
        List<String> k = new ArrayList<>();
        String trait = Traits.name(e);
        // Baby Endermen are their own speakers (lines under "kid" and "kid_<trait>").
        if (WildTalkManager.isBaby(e)) {
            if (!trait.isEmpty()) k.add("kid_" + trait);
            k.add("kid");
            return k;
        }
        if (!trait.isEmpty()) k.add(trait);
        if (WildTalkManager.isNitwit(e)) k.add("nitwit");
        // A parent with its own baby nearby.
        boolean female = WildTalkManager.isFemale(e);
        // A parent counts only while one of its own babies is within 16 blocks.
        if (!level.getEntitiesOfClass(FEnderman.class, e.getBoundingBox().inflate(16),
                b -> b.isBabyEnderman() && WildTalkManager.isParentOf(e, b)).isEmpty())
            k.add(female ? "mother" : "father");
        // Old friends count only while Endrina is around.
        if (WildTalkManager.isOldFriend(e) && !level.getEntitiesOfClass(FEnderman.class,
                e.getBoundingBox().inflate(24), WildTalkManager::isEndrina).isEmpty())
            k.add("old_friend");
        k.add(female ? "female" : "male");
        return k;
    }

    /**
     * Are too many Enderers already talking near this one?
     */
    private static boolean talkingNear(ServerLevel level, Entity e, long now) {
        int n = 0;
        for (var s : SPEAKING_UNTIL.entrySet())
            if (s.getValue() > now) {
                Entity other = level.getEntity(s.getKey());
                // Only speakers this level can resolve, within 24 blocks, are counted. Entries
                // from other levels resolve to null and are skipped.
                if (other != null && other.distanceToSqr(e) < 24 * 24) n++;
            }
        // Running conversations nearby count double.
        return n + WildTalkManager.runningNear(e) * 2 >= MAX_TALKING;
    }

    /**
     * Is Endrina's caption up nearby? Generic Enderers stay silent during her captioned speech.
     */
    private static boolean endrinaCaptionUp(ServerLevel level, Entity e) {
        return !level.getEntitiesOfClass(FEnderman.class, e.getBoundingBox().inflate(24),
                f -> f.isEndy() && f.getSubtitle() != null).isEmpty();
    }

    private static boolean canReact(ServerLevel level, EnderMan e, boolean urgent, long now) {
        // The story checks come first, so an Enderman in or near a BabyPlay story never reacts
        // through this overload, urgent or not.
        return !BabyPlay.inStory(e) && !BabyPlay.nearStory(e) && canReact(level, e, urgent, now, false);
    }

    private static boolean canReact(ServerLevel level, EnderMan e, boolean urgent, long now, boolean allowTame) {
        // allowTame lets a tame Enderman through and nothing else. Endrina, scene, captive and
        // silenced Endermen stay blocked.
        if (!e.isAlive() || e instanceof FEnderman f && (f.isTame() && !allowTame || f.isEndy() || f.inScene() || f.isCaptive())
                || WildTalkManager.silenced(e)) return false;
        if (SPEAKING_UNTIL.getOrDefault(e.getUUID(), 0L) > now) return false; // one voice at a time
        // Urgent lines skip busy, NEXT_COMMENT, creepy, target, caption and crowd checks. Only
        // their own short gap applies.
        if (urgent) return NEXT_URGENT.getOrDefault(e.getUUID(), 0L) <= now;
        // Non-urgent lines need everything quiet: not busy, off cooldown, not angry or targeting,
        // no Endrina caption and no crowd of talkers.
        return !WildTalkManager.busy(e) && NEXT_COMMENT.getOrDefault(e.getUUID(), 0L) <= now
                && !e.isCreepy() && e.getTarget() == null && !endrinaCaptionUp(level, e)
                && !talkingNear(level, e, now);
    }

    /**
     * Speaks for an EVENT. One Enderer, the nearest that can say it, so a big cave does
     * not get a choir. Returns whether anyone was available to say it.
     */
    public static boolean nearby(ServerLevel level, @Nullable ServerPlayer player, String trigger, Vec3 at, @Nullable Entity subject) {
        if (!EndrinaSettings.wildReactions() || !WildReactions.has(trigger)) return false;
        long now = level.getGameTime();
        boolean urgent = isUrgent(trigger);
        // A null player or an urgent trigger skips both the area quiet time and the same-trigger
        // memory.
        if (player != null && !urgent) {
            if (AREA_NEXT.getOrDefault(player.getUUID(), 0L) > now) return false;
            Long lt = TRIGGER_AT.get(player.getUUID() + "|" + trigger);
            // The now >= lt check keeps a stored time that lies in the future, from a clock set
            // back, from blocking the line.
            if (lt != null && now - lt < SAME_TRIGGER && now >= lt) return false;
        }
        // Nearest first: the first Enderer that manages to say the line is the only one.
        List<EnderMan> near = level.getEntitiesOfClass(EnderMan.class, new net.minecraft.world.phys.AABB(at, at).inflate(SEE_RANGE),
                e -> e != subject && canReact(level, e, urgent, now) && (subject == null || e.hasLineOfSight(subject)));
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        for (EnderMan e : near)
            if (say(level, e, trigger, subject, urgent, now)) {
                if (player != null && !urgent) {
                    // The area and repeat memory is set only when a line was actually queued. The
                    // area then stays quiet for 200 to 299 ticks.
                    AREA_NEXT.put(player.getUUID(), now + AREA_MIN + level.getRandom().nextInt(AREA_MAX - AREA_MIN));
                    TRIGGER_AT.put(player.getUUID() + "|" + trigger, now);
                }
                return true;
            }
        return false;
    }

    /**
     * Lets a nearby wild Enderer say a famous player's name, once per player.
     */
    private static void learnName(ServerLevel level) {
        // Checked every 200 ticks. Once one Enderman says the name, the player is marked and later
        // checks skip them.
        for (ServerPlayer p : level.players())
            if (!Pronouns.announced(p) && Pronouns.famous(level, p))
                for (EnderMan e : level.getEntitiesOfClass(EnderMan.class, p.getBoundingBox().inflate(SEE_RANGE),
                        x -> x.isAlive() && !(x instanceof FEnderman f && (f.isTame() || f.isEndy()))))
                    if (react(level, e, "learn_name", p)) {
                        Pronouns.setAnnounced(p);
                        break;
                    }
    }

    /**
     * Gives ONE Enderer a specific reaction line, if it has one for this trigger.
     */
    public static boolean react(ServerLevel level, EnderMan e, String trigger, @Nullable Entity subject) {
        if (!EndrinaSettings.wildReactions() || !WildReactions.has(trigger)) return false;
        // A sleeping Enderman never reacts, not even to urgent or story triggers.
        if (WildTalkManager.asleep(e)) return false;
        long now = level.getGameTime();
        boolean urgent = isUrgent(trigger);
        // Tamed babies may still speak their game lines while playing.
        boolean allowTame = trigger.startsWith("kid_game_") && e instanceof FEnderman f
                && f.isTame() && f.isBabyEnderman() && BabyPlay.playing(f);
        // Dialogue beats (kid_story*, game_story*, the lullaby) ARE the scene.
        // Other lines stay quiet during a scene.
        boolean storyTrigger = trigger.startsWith("kid_story") || trigger.startsWith("game_story")
                || trigger.contains("lullaby");
        // Story beats may run inside a story scene. Anything else is refused there before the
        // cooldown checks.
        if (!storyTrigger && (BabyPlay.inStory(e) || BabyPlay.nearStory(e))) return false;
        return canReact(level, e, urgent, now, allowTame) && say(level, e, trigger, subject, urgent, now);
    }

    private static boolean isUrgent(String trigger) {
        // A trigger is urgent if any of its reactions is, whoever the audience of that reaction.
        for (WildReactions.Reaction r : WildReactions.forTrigger(trigger)) if (r.urgent()) return true;
        return false;
    }

    /**
     * Picks a permitted reaction line for this Enderer and queues its parts with natural
     * pacing (and an optional reply from a nearby wild Enderer). Speaker and replier go
     * ON cooldown separately, so one mouthy Enderer can never monopolize the channel.
     */
    private static boolean say(ServerLevel level, EnderMan e, String trigger, @Nullable Entity subject, boolean urgent, long now) {
        // A baby's FIRST time for an experience becomes that story; every later repeat is
        // the normal moment line.
        if (e instanceof FEnderman baby && baby.isBabyEnderman()) {
            // Every hurt_* trigger except hurt_rain is looked up as "hurt". hurt_rain keeps its
            // own mapping to first_rain.
            String first = FIRSTS.get(trigger.startsWith("hurt") && !trigger.equals("hurt_rain") ? "hurt" : trigger);
            // FIRSTS has no "hurt" entry, so a baby's first injury of any other kind becomes
            // first_hurt.
            if (trigger.startsWith("hurt") && !trigger.equals("hurt_rain") && first == null && baby.isBabyEnderman())
                first = "first_hurt";
            // first_* beats happen once per concept, and only when the baby has a line for it.
            if (first != null && !baby.hasFirst(first) && hasFor(kinds(level, e), first)) {
                trigger = first;
                baby.markFirst(first);
            }
        }
        WildReactions.Reaction r = pick(level, e, trigger);
        if (r == null) return false;
        var random = level.getRandom();
        // Speaker: a random variant whose words fit the world, avoiding the ones used lately.
        var recent = RECENT.computeIfAbsent(r.id(), k -> new ArrayDeque<>());
        // Triggers listed in isAbout skip the WorldWords check. Every other trigger keeps only
        // variants whose parts all pass it.
        boolean guard = !isAbout(trigger);
        List<Integer> fit = new ArrayList<>();
        for (int i = 0; i < r.variants().size(); i++)
            if (!guard || r.variants().get(i).stream().allMatch(p -> WorldWords.fits(level, p.text())))
                fit.add(i);
        // No fitting variant means this Enderman says nothing, and nearby's loop tries the next
        // one.
        if (fit.isEmpty()) return false;
        List<Integer> free = new ArrayList<>();
        for (int i : fit) if (!recent.contains(i)) free.add(i);
        // Prefer variants not said lately. When every fitting one is recent, any fitting one may
        // repeat.
        int v = free.isEmpty() ? fit.get(random.nextInt(fit.size())) : free.get(random.nextInt(free.size()));
        // The cast calls remove(Object), so the value v is taken out and re-added at the newest
        // end.
        recent.remove((Integer) v);
        recent.addLast(v);
        while (recent.size() > Math.max(1, Math.min(3, r.variants().size() - 1))) recent.removeFirst();
        long at = now;
        for (WildReactions.Part part : r.variants().get(v)) {
            QUEUE.add(new Queued(level, e, fill(level, e, part.text()), part.emote(), part.gesture(), at, subject));
            // Each part starts 12 ticks before the previous one would finish reading. For example,
            // a part reading 60 ticks puts the next part at +48.
            at += WildTalkManager.readTicks(part.text()) - 12;
        }
        // Adding 12 undoes the last overlap, so the speaker is held until its final part has been
        // read.
        SPEAKING_UNTIL.put(e.getUUID(), at + 12);
        if (urgent) NEXT_URGENT.put(e.getUUID(), now + URGENT_GAP);
        // The next comment is measured from the end of the speech, not its start: 600 to 1199
        // ticks after the last part.
        NEXT_COMMENT.put(e.getUUID(), at + COMMENT_MIN + random.nextInt(COMMENT_MAX - COMMENT_MIN));

        // Replier: rolls separately, independent of the speaker's own cooldown.
        // Babies answer a baby's line with their own kid replies; one Enderer answers.
        List<WildReactions.Part> kidReplies = WildTalkManager.isBaby(e) ? WildReactions.kidReplies(r.id()) : List.of();
        // A single 33% roll per line. It happens only if some reply pool exists.
        if ((!r.replies().isEmpty() || !kidReplies.isEmpty()) && random.nextFloat() < REPLY_CHANCE) {
            List<EnderMan> others = level.getEntitiesOfClass(EnderMan.class, e.getBoundingBox().inflate(REPLY_RANGE),
                    o -> o != e && o != subject && canReact(level, o, true, now) && !WildTalkManager.busy(o)
                            && (WildTalkManager.isBaby(o) ? !kidReplies.isEmpty() : !r.replies().isEmpty()));
            // Favor adults, but let a baby be the replier sometimes, nearest first.
            others.sort(java.util.Comparator.comparingDouble(o -> o.distanceToSqr(e)));
            EnderMan grown = others.stream().filter(o -> !WildTalkManager.isBaby(o)).findFirst().orElse(null);
            EnderMan kid = others.stream().filter(WildTalkManager::isBaby).findFirst().orElse(null);
            // A baby replies when no adult qualifies, or on a coin flip when both do.
            EnderMan other = kid != null && (grown == null || random.nextBoolean()) ? kid : grown;
            var pool = other != null && WildTalkManager.isBaby(other) ? kidReplies : r.replies();
            List<WildReactions.Part> replies = pool.stream().filter(p -> !guard || WorldWords.fits(level, p.text())).toList();
            if (other != null && !replies.isEmpty()) {
                WildReactions.Part reply = replies.get(random.nextInt(replies.size()));
                // The speaker's hold ends at at + 12, so the reply starts 2 ticks after that.
                long replyAt = at + 14; // breath-sized pause after the speaker finishes
                QUEUE.add(new Queued(level, other, fill(level, other, reply.text()), reply.emote(), reply.gesture(), replyAt, e));
                SPEAKING_UNTIL.put(other.getUUID(), replyAt + WildTalkManager.readTicks(reply.text()));
                // The chatty one goes on cooldown too: a chain can't chain-chain forever.
                NEXT_COMMENT.put(other.getUUID(), replyAt + COMMENT_MIN);
            }
        }
        EndrinaSettings.debug("Wild reaction: {} ({}) by {}", r.id(), trigger, e.getName().getString());
        return true;
    }

    /**
     * Triggers about something in the world: their lines must fit what is really there.
     */
    private static boolean isAbout(String trigger) {
        for (String p : new String[]{"see_", "near_", "place_", "break_", "use_", "carry_", "pick_", "put_", "stand_",
                "hurt_", "rain_", "weather_", "biome_", "time_", "effect_", "player_swims", "player_drinks",
                "player_eats", "player_snowball", "player_egg", "player_shears", "player_kills", "player_wears",
                "player_armor", "player_holds", "player_lights", "player_uses", "player_names", "player_firework",
                "player_horn", "player_spyglass", "player_in_lava", "player_burning", "baby_picks_flower"})
            if (trigger.startsWith(p)) return true;
        return false;
    }

    /**
     * Does any permitted reaction exist for this trigger that this Enderer could actually
     * speak (by audience)? `see_` triggers that return false are things the Enderer does
     * not notice at all.
     */
    static boolean hasFor(List<String> kinds, String trigger) {
        boolean kid = kinds.contains("kid");
        for (WildReactions.Reaction r : WildReactions.forTrigger(trigger))
            if (kinds.contains(r.who()) || r.who().equals("any") && !kid) return true;
        return false;
    }

    /**
     * Picks a reaction by audience: traits beat genus beat "any". A male Enderer never hears lines written for a female.
     */
    private static WildReactions.@Nullable Reaction pick(ServerLevel level, EnderMan e, String trigger) {
        List<String> kinds = kinds(level, e);
        boolean kid = kinds.contains("kid");
        List<WildReactions.Reaction> options = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (WildReactions.Reaction r : WildReactions.forTrigger(trigger)) {
            // Traits beat genus. Babies speak only lines written to them (kid, kid_*).
            int w;
            // Trait and kid_* reactions count only for an Enderman that has exactly that kind.
            // Anything else skips them.
            if (Traits.NAMES.contains(r.who()) || r.who().startsWith("kid_")) {
                if (!kinds.contains(r.who())) continue;
                // Trait lines speak ahead of the generic ones.
                w = r.weight() * (kid ? 8 : 6);
            } else if (kinds.contains(r.who())) w = r.weight() * (kid ? 4 : 3); // genus ("female", "mother", "old_friend")
            else if (r.who().equals("any") && !kid) w = r.weight();
            else continue;
            options.add(r);
            weights.add(w);
        }
        if (options.isEmpty()) return null;
        // Weighted random by audience specificity.
        int total = weights.stream().mapToInt(Integer::intValue).sum();
        // Math.max avoids nextInt(0) when every weight is 0. The loop then never goes negative and
        // the last option is returned.
        int roll = level.getRandom().nextInt(Math.max(1, total));
        // For example, weights [6, 3, 1] give a total of 10. A roll of 7 goes 7-6=1 and then
        // 1-3=-2, so the second option wins.
        for (int i = 0; i < options.size(); i++) if ((roll -= weights.get(i)) < 0) return options.get(i);
        return options.get(options.size() - 1);
    }

    /**
     * Fills the nearest player's name and Endrina's name into a line.
     */
    private static String fill(ServerLevel level, EnderMan e, String text) {
        // Names come from the nearest player within 32 blocks, who may be someone other than the
        // player the event was about.
        Player p = level.getNearestPlayer(e, 32);
        // A known player is named inside the line; the name is marked before it goes in.
        if (p != null && Pronouns.knows(level, e, p)) text = Pronouns.nameTheHuman(text, EnderText.mark(Pronouns.nick(p)));
        if (text.contains("{player}")) text = text.replace("{player}",
                p == null ? "the human" : EnderText.mark(Pronouns.nick(p)));
        text = Pronouns.fill(text, p);
        // {endrina}: the name of an Endrina nearby, else "Endrina".
        if (text.contains("{endrina}")) {
            // The first Endrina found within 48 blocks. Without a custom name, the plain "Endrina"
            // is used.
            FEnderman endy = level.getEntitiesOfClass(FEnderman.class, e.getBoundingBox().inflate(48),
                    WildTalkManager::isEndrina).stream().findFirst().orElse(null);
            text = text.replace("{endrina}",
                    endy != null && endy.getCustomName() != null ? endy.getCustomName().getString() : "Endrina");
        }
        return text;
    }

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Famous-name checks run every 200 ticks (10 seconds).
        if (now % 200L == 0L) learnName(level);
        // Play queued lines when due.
        Iterator<Queued> it = QUEUE.iterator();
        while (it.hasNext()) {
            Queued q = it.next();
            if (q.level() == level && now >= q.at()) {
                it.remove();
                // An entry is dropped even when its speaker is dead or removed, so lines for a
                // gone Enderman never play.
                if (q.speaker().isAlive() && !q.speaker().isRemoved()) {
                    int ticks = WildTalkManager.speak(level, q.speaker(), q.text(), q.emote(), q.gesture());
                    if (q.lookAt() != null && q.lookAt().isAlive())
                        q.speaker().getLookControl().setLookAt(q.lookAt(), 30f, 30f);
                    // merge with max keeps a longer hold set elsewhere, for example by speaking(),
                    // from being shortened.
                    SPEAKING_UNTIL.merge(q.speaker().getUUID(), now + ticks, Math::max);
                }
            }
        }
        // Expire finished speech and release the channel.
        var speakingIt = SPEAKING_UNTIL.entrySet().iterator();
        while (speakingIt.hasNext()) {
            var s = speakingIt.next();
            // Entries are kept 20 ticks past their end. quiet is skipped while the Enderman is
            // busy with other talk.
            if (s.getValue() + 20 < now) {
                if (level.getEntity(s.getKey()) instanceof EnderMan e) {
                    if (!WildTalkManager.busy(e)) WildTalkManager.quiet(e);
                    speakingIt.remove();
                } else if (s.getValue() + 1200 < now) speakingIt.remove();
            }
        }
        // Due scheduled comments.
        Iterator<Later> lit = LATER.iterator();
        while (lit.hasNext()) {
            Later la = lit.next();
            if (la.level() == level && now >= la.at()) {
                lit.remove();
                // A target that is gone or in another level is dropped silently. The trigger still
                // goes through react's full checks.
                if (level.getEntity(la.who()) instanceof EnderMan who)
                    react(level, who, la.trigger(), la.subject() == null ? null : level.getEntity(la.subject()));
            }
        }
        // Everything below is ambient: once a second is plenty.
        if (now % 20L != 0L || !EndrinaSettings.wildReactions() || level.players().isEmpty()) return;
        worldChanges(level, now);
        babies(level);
        calmDown(level, now);
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            playerChanges(level, player, now);
            ambient(level, player, now);
        }
        // Every 6000 ticks. Entries dated after now come from a clock set back and would otherwise
        // block for a long time.
        if (now % 6000L == 0L) { // forget old cooldown entries so the maps don't grow forever
            MOBS_SEEN.values().removeIf(t -> now - t > MOB_MEMORY || t > now);
            TRIGGER_AT.values().removeIf(t -> now - t > SAME_TRIGGER || t > now);
            // Past NEXT_COMMENT and NEXT_URGENT times act like absent ones, since lookups default
            // to 0.
            NEXT_COMMENT.values().removeIf(t -> t < now);
            NEXT_URGENT.values().removeIf(t -> t < now);
        }
    }

    /**
     * The environment changed since last second: sudden time skips, weather, difficulty.
     */
    private static void worldChanges(ServerLevel level, long now) {
        // Time jump: big change in the day clock that the normal +1/tick can't explain
        // (sleeping, /time set, command block).
        long day = level.getOverworldClockTime();
        // put returns the previous value. The first sight of a level only records the clock.
        Long last = LAST_DAYTIME.put(level, day);
        if (last != null && level.dimension() == Level.OVERWORLD) {
            long jump = day - last;
            // Checks are 20 ticks apart, so a normal change is about 20. Anything over 200 in
            // either direction counts, up to 2,400,000 (100 days).
            if (Math.abs(jump) > 200 && Math.abs(jump) < 2400000) { // skip a massive warp too
                // For example, a clock of 24300 gives 300, which is day. A clock of 13000 is
                // night.
                boolean dayNow = day % 24000L < 12500L;
                for (ServerPlayer p : level.players())
                    if (!p.isSleeping()) nearby(level, p, dayNow ? "sudden_day" : "sudden_night", p.position(), null);
            }
        }
        // Weather flipped.
        if (level.dimension() == Level.OVERWORLD) {
            Boolean wasRaining = LAST_RAIN.put(level, level.isRaining());
            // Only a flip between two observed states fires. The first observation of a level
            // records and stays quiet.
            if (wasRaining != null && wasRaining != level.isRaining())
                for (ServerPlayer p : level.players())
                    nearby(level, p, level.isRaining() ? "rain_starts" : "rain_stops", p.position(), null);
        }
        // Difficulty changed.
        String diff = level.getDifficulty().getSerializedName();
        String lastDiff = LAST_DIFFICULTY.put(level, diff);
        if (lastDiff != null && !lastDiff.equals(diff))
            for (ServerPlayer p : level.players())
                nearby(level, p, "difficulty_" + diff, p.position(), null);
    }

    /**
     * Any other Enderman nearby currently upset (hurt or just calmed)?
     */
    public static boolean upsetNear(ServerLevel level, Entity self) {
        long now = level.getGameTime();
        // Cleared on every call: calm entries older than 200 ticks, or dated after now, stop
        // counting.
        CALMED_AT.values().removeIf(t -> now - t > UPSET_QUIET_AFTER || now < t);
        // Fast exit before the entity search when nobody is upset anywhere.
        if (LAST_HURT.isEmpty() && CALMED_AT.isEmpty()) return false;
        return !level.getEntitiesOfClass(EnderMan.class, self.getBoundingBox().inflate(SEE_RANGE),
                e -> e != self && e.isAlive() && (LAST_HURT.containsKey(e.getUUID()) || CALMED_AT.containsKey(e.getUUID()))).isEmpty();
    }

    private static void calmDown(ServerLevel level, long now) {
        Iterator<Map.Entry<UUID, Long>> it = LAST_HURT.entrySet().iterator();
        while (it.hasNext()) {
            var h = it.next();
            // A hurt entry expires after CALM_AFTER (600 ticks) or when the clock went backwards.
            if (now - h.getValue() >= CALM_AFTER || now < h.getValue()) {
                it.remove();
                // CALMED_AT is set before the line, so upsetNear keeps treating the Enderman as
                // upset for another 200 ticks.
                CALMED_AT.put(h.getKey(), now); // upsetNear's quiet window starts now
                if (level.getEntity(h.getKey()) instanceof EnderMan e && e.isAlive()) {
                    // Clearing the cooldown lets calm_down pass NEXT_COMMENT. All other checks in
                    // canReact still apply.
                    NEXT_COMMENT.remove(e.getUUID()); // the calm-down line goes out now
                    react(level, e, "calm_down", null);
                }
            }
        }
    }

    /**
     * Notices what just changed about one player: approaches, state changes, staring.
     */
    private static void playerChanges(ServerLevel level, ServerPlayer p, long now) {
        PlayerState st = PLAYERS.computeIfAbsent(p.getUUID(), k -> new PlayerState());

        // Enderer area tracking ("comes back").
        List<EnderMan> near = level.getEntitiesOfClass(EnderMan.class, p.getBoundingBox().inflate(SEE_RANGE),
                e -> e.isAlive() && !(e instanceof FEnderman f && (f.isTame() || f.isEndy())));
        // The player counts as near when any of these Enderers is within 6 blocks.
        boolean nearAny = false;
        // The player is "near" only within 6 blocks. The 16-block search just decides whether any
        // Enderer is around at all.
        for (EnderMan e : near) if (e.distanceToSqr(p) < 6 * 6) {
            nearAny = true;
            break;
        }
        if (near.isEmpty()) {
            // awaySince is set only when it is still 0, so a long absence keeps its original start
            // time.
            st.awaySince = st.awaySince == 0L ? now : st.awaySince;
            st.nearAny = false;
        } else {
            Vec3 at = p.position();
            // player_approach fires on the step into 6 blocks, and only after more than 1200 ticks
            // away or on the first approach ever.
            if (nearAny && !st.nearAny && (st.awaySince == 0L || now - st.awaySince > 1200))
                nearby(level, p, "player_approach", at, p);
            if (!nearAny && st.nearAny) st.awaySince = now;
            st.nearAny = nearAny;

            // Each line means what it says: the state went ON.
            changed(level, p, st.sneaking != (st.sneaking = p.isCrouching()), st.sneaking, "player_sneaks");
            changed(level, p, st.gliding != (st.gliding = p.isFallFlying()), st.gliding, "player_glides");
            changed(level, p, st.flying != (st.flying = p.getAbilities().flying), st.flying, "player_flies");
            changed(level, p, st.sprinting != (st.sprinting = p.isSprinting()), st.sprinting, "player_sprints");
            boolean pumpkinNow = p.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN);
            changed(level, p, st.pumpkin != (st.pumpkin = pumpkinNow), pumpkinNow, "player_wears_pumpkin");
            boolean pearlNow = p.getMainHandItem().is(Items.ENDER_PEARL) || p.getOffhandItem().is(Items.ENDER_PEARL);
            changed(level, p, st.pearl != (st.pearl = pearlNow), pearlNow, "player_holds_pearl");
            // Eating and drinking: what the player is using right now.
            ItemStack using = p.isUsingItem() ? p.getUseItem() : ItemStack.EMPTY;
            boolean eatingNow = !using.isEmpty() && using.has(DataComponents.FOOD);
            boolean drinkingNow = !using.isEmpty() && (using.is(Items.POTION) || using.is(Items.MILK_BUCKET));
            changed(level, p, st.eating != (st.eating = eatingNow), eatingNow, "player_eats");
            changed(level, p, st.drinking != (st.drinking = drinkingNow), drinkingNow, "player_drinks");
            changed(level, p, st.swimming != (st.swimming = p.isInWater()), st.swimming, "player_swims");
            changed(level, p, st.lava != (st.lava = p.isInLava()), st.lava, "player_in_lava");
            // Fire while in lava is left out, so lava is not reported twice.
            changed(level, p, st.burning != (st.burning = p.isOnFire() && !p.isInLava()), st.burning, "player_burning");
            // 6 health is 3 hearts. The line fires on dropping to that level, not on each check
            // below it.
            changed(level, p, st.lowHealth != (st.lowHealth = p.getHealth() <= 6.0F), st.lowHealth, "player_low_health");
            ItemStack main = p.getMainHandItem();
            boolean weaponNow = main.is(ItemTags.SWORDS) || main.is(ItemTags.AXES) || main.is(Items.BOW)
                    || main.is(Items.CROSSBOW) || main.is(Items.TRIDENT) || main.is(Items.MACE);
            changed(level, p, st.weapon != (st.weapon = weaponNow), weaponNow, "player_weapon");
            boolean crowdNow = level.getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(16),
                    o -> !o.isSpectator()).size() >= 3;
            boolean otherNow = !level.getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(10),
                    o -> o != p && !o.isSpectator()).isEmpty();
            changed(level, p, st.otherHuman != (st.otherHuman = otherNow), otherNow, "player_another_human");
            changed(level, p, st.crowd != (st.crowd = crowdNow), crowdNow, "players_crowd");
            // Getting on a ride: named by its kind. Getting off stays quiet.
            String ride = p.getVehicle() == null ? "" : rideKind(p.getVehicle());
            if (!ride.equals(st.vehicle)) {
                st.vehicle = ride;
                if (!ride.isEmpty()) nearby(level, p, "player_rides_" + ride, at, p);
            }
            // Levelled up.
            if (st.xpLevel >= 0 && p.experienceLevel > st.xpLevel)
                nearby(level, p, "player_levels_up", at, p);
            st.xpLevel = p.experienceLevel;

            // The armor set: a full set of one material, else mixed.
            String armor = armorKey(p);
            if (!armor.equals(st.armor)) {
                st.armor = armor;
                if (!armor.isEmpty()) nearby(level, p, "player_armor_" + armor, at, p);
            }

            // Changed game mode.
            if (st.mode != null && st.mode != p.gameMode())
                nearby(level, p, "player_gamemode_" + p.gameMode().getName(), at, p);
            st.mode = p.gameMode();

            // Effects: a new one, or a whole pile of them (never both).
            Set<String> eff = new java.util.HashSet<>();
            for (var e : p.getActiveEffects()) e.getEffect().unwrapKey().ifPresent(k -> eff.add(k.identifier().getPath()));
            // effect_many fires only on crossing into 3 or more effects. Otherwise at most one new
            // effect is named per check.
            if (eff.size() >= 3 && st.effects.size() < 3) nearby(level, p, "effect_many", at, p);
            else for (String code : eff)
                if (!st.effects.contains(code)) {
                    nearby(level, p, "effect_" + code, at, p);
                    break;
                }
            st.effects = eff;

            // Standing still for a while: one comment.
            if (p.position().distanceToSqr(st.lastPos) > 0.01) {
                st.lastPos = p.position();
                st.stillSince = now;
            } else if (now - st.stillSince == 1200) nearby(level, p, "player_still", at, p);

            // Staring: the same wild Enderer looked at continuously for a few seconds.
            EnderMan looked = null;
            // Only tame-free FEnderman count. near already excludes tame Endermen and Endrina, and
            // plain Endermen are never a stare target.
            for (EnderMan e : near) if (e instanceof FEnderman f && !f.isTame()
                    && looksAt(p, e)) {
                looked = e;
                break;
            }
            if (looked != null && looked.getId() == st.stareTarget) {
                // Fires once, on the third further check at the same target, about 3 seconds of
                // staring. Looking away resets the count.
                if (++st.stareTicks == 3) react(level, looked, "player_stares", p);
            } else {
                st.stareTarget = looked == null ? -1 : looked.getId();
                st.stareTicks = 0;
            }
        }
    }

    /**
     * Fires an event line only when a monitored state just STARTED.
     */
    private static void changed(ServerLevel level, ServerPlayer p, boolean changed, boolean nowOn, String trigger) {
        if (changed && nowOn) nearby(level, p, trigger, p.position(), p);
    }

    /**
     * Is the player looking AT the Enderer (roughly, and with line of sight)?
     */
    private static boolean looksAt(Player p, Entity e) {
        Vec3 eye = p.getEyePosition();
        Vec3 to = new Vec3(e.getX(), e.getEyeY(), e.getZ()).subtract(eye);
        double d = to.length();
        // The eye-to-eye distance must be between 0.5 and 12 blocks.
        if (d > 12 || d < 0.5) return false;
        // A dot product above 0.985 is a cone of about 10 degrees around the view direction.
        return p.getViewVector(1F).dot(to.normalize()) > 0.985 && p.hasLineOfSight(e);
    }

    /**
     * "full_iron" / "mixed" keys for the "player_armor_*" lines, "" for no armor or a single piece.
     */
    private static String armorKey(Player p) {
        // Equipment ids are matched by prefix, for example "iron_helmet" counts toward iron.
        final String[] KINDS = {"netherite", "diamond", "iron", "golden", "leather", "chainmail", "copper"};
        int pieces = 0;
        Map<String, Integer> count = new HashMap<>();
        for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            ItemStack s = p.getItemBySlot(slot);
            // A carved pumpkin on the head is not armor. It neither counts as a piece nor breaks a
            // full set.
            if (s.isEmpty() || s.is(Items.CARVED_PUMPKIN)) continue;
            pieces++;
            String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
            for (String k : KINDS)
                if (id.startsWith(k + "_")) count.merge(k, 1, Integer::sum);
        }
        if (pieces == 0) return "";
        // For example, four iron pieces give "full_iron". Three iron pieces with a pumpkin head
        // give "mixed", from 3 pieces.
        for (String k : KINDS) if (count.getOrDefault(k, 0) == 4) return "full_" + k;
        // A single piece, or any single non-set item, gives "" and stays quiet.
        return pieces >= 2 ? "mixed" : "";
    }

    /**
     * A death only matters to wild Enderers if they're close by to notice.
     */
    private static void playerDied(ServerLevel level, ServerPlayer p) {
        PlayerState st = PLAYERS.computeIfAbsent(p.getUUID(), k -> new PlayerState());
        long now = level.getGameTime();
        String key = level.getLevelData().isHardcore() ? "player_dies_hardcore"
                : st.lastDeath > 0L && now - st.lastDeath < 6000L ? "player_dies_again"
                : "player_dies";
        st.lastDeath = now;
        nearby(level, p, key, p.position(), null);
    }

    /**
     * Idle ambience: one player may get a little aside from one Enderer. Often it's
     * NOTICING something nearby, else the place, time and weather.
     */
    private static void ambient(ServerLevel level, ServerPlayer p, long now) {
        // Once the area quiet time has passed, a 1-in-4 roll per second decides whether anything
        // is said.
        if (AREA_NEXT.getOrDefault(p.getUUID(), 0L) <= now && level.getRandom().nextInt(4) == 0) {
            List<EnderMan> near = level.getEntitiesOfClass(EnderMan.class, p.getBoundingBox().inflate(SEE_RANGE),
                    e -> canReact(level, e, false, now));
            if (near.isEmpty()) return;
            EnderMan e = near.get(level.getRandom().nextInt(near.size()));
            var random = level.getRandom();
            // Something seen nearby first, else the place.
            List<String> options = new ArrayList<>();
            String seen = seenSomething(level, e, now);
            int roll = random.nextInt(100);
            // roll 0-44 uses what was seen, if anything. Otherwise 0-79 uses the place contexts,
            // and 80-99 adds nothing, so the idle or "wander" fallback below runs.
            if (seen != null && roll < 45) options.add(seen);
            else if (roll < 80) options.addAll(contexts(level, e));
            // Babies sometimes add their own idle thoughts.
            var kinds = kinds(level, e);
            boolean baby = kinds.contains("kid");
            // Babies add kid idle thoughts only when roll is 45 or more, on a further 1-in-3 roll.
            if (baby && roll >= 45 && random.nextInt(3) == 0)
                options.addAll(kidIdle(level, e));
            // Keys this Enderman has no audience line for are dropped before choosing.
            options.removeIf(k -> !hasFor(kinds, k));
            String key;
            if (options.isEmpty()) {
                List<String> idle = baby ? kidIdle(level, e) : new ArrayList<>();
                idle.removeIf(k -> !hasFor(kinds, k));
                // With no options left, a baby picks an idle thought 2 times in 3. Otherwise, and
                // for all adults, the line is "wander".
                key = !idle.isEmpty() && random.nextInt(3) != 0 ? idle.get(random.nextInt(idle.size())) : "wander";
            } else key = options.get(random.nextInt(options.size()));
            // The same thing said to this player just before? Wander instead.
            Long last = TRIGGER_AT.get(p.getUUID() + "|" + key);
            // "wander" is exempt, so it can always be said when everything else repeated.
            if (last != null && now - last < SAME_TRIGGER && now >= last && !key.equals("wander"))
                key = "wander";
            Entity subject = null;
            // lastSeen was set by the seenSomething call above in this same pass, so it belongs to
            // this key.
            if (key.startsWith("see_")) subject = lastSeen; // the thing that was seen, for the gaze
            if (react(level, e, key, subject)) {
                // The same memory the event path uses: a repeated line stays quiet near
                // this player for a while.
                AREA_NEXT.put(p.getUUID(), now + AREA_MIN + random.nextInt(AREA_MAX - AREA_MIN));
                TRIGGER_AT.put(p.getUUID() + "|" + key, now);
                // Marks this mob as seen by this Enderman, so seenSomething skips it until the
                // periodic cleanup drops the entry.
                if (subject != null) MOBS_SEEN.put(e.getUUID() + "|" + subject.getUUID(), now);
            }
            return;
        }
    }

    /**
     * Picks a nearby thing worth a remark and returns its see_-key.
     */
    private static @Nullable String seenSomething(ServerLevel level, EnderMan e, long now) {
        // Cleared first, so a stale entity from an earlier call is never handed on.
        lastSeen = null;
        List<net.minecraft.world.entity.Entity> around = level.getEntities(e, e.getBoundingBox().inflate(12),
                o -> o.isAlive() && !(o instanceof Player) && (!(o instanceof EnderMan) || o instanceof FEnderman));
        // The shuffle uses a seed from the level random, so the nearest mob isn't always the one
        // remarked on.
        java.util.Collections.shuffle(around, new java.util.Random(level.getRandom().nextLong()));
        var kinds = kinds(level, e);
        for (net.minecraft.world.entity.Entity o : around) {
            // Any stored entry skips the mob, whatever its age. Entries leave only in the
            // 6000-tick cleanup in tick.
            if (MOBS_SEEN.containsKey(e.getUUID() + "|" + o.getUUID())) continue;
            if (!e.hasLineOfSight(o)) continue;
            String key = seenKey(level, o);
            // A creature with no lines of its own falls back to a generic key.
            if (key != null && !WildReactions.has(key) && o instanceof LivingEntity)
                key = key.startsWith("see_baby_") ? (o instanceof Monster ? "see_baby_monster" : "see_baby_animal")
                        : o instanceof Monster ? "see_monster" : "see_unknown";
            if (key == null || !hasFor(kinds, key)) continue;
            lastSeen = o;
            return key;
        }
        return null;
    }

    /**
     * A reaction key for something this Enderer can notice, or null: It's just background.
     */
    static @Nullable String seenKey(ServerLevel level, net.minecraft.world.entity.Entity o) {
        if (o instanceof FEnderman f) {
            // A grown wild FEnderman that isn't Endrina, tame or a nitwit isn't worth noticing.
            return f.isEndy() ? "see_endrina" : f.isTame() ? "see_tamed_enderer" : f.isBabyEnderman() ? "see_enderer_baby" : WildTalkManager.isNitwit(f) ? "see_enderer_nitwit" : null;
        }
        // A positive swell direction means the creeper is swelling toward exploding.
        if (o instanceof Creeper c && c.getSwellDir() > 0) return "see_creeper_hiss";
        if (o instanceof PrimedTnt) return "see_tnt";
        // Dropped items only count as a pile of five or more.
        if (o instanceof ItemEntity) return level.getEntitiesOfClass(ItemEntity.class,
                o.getBoundingBox().inflate(2)).size() >= 5 ? "see_items" : null;
        if (o instanceof ExperienceOrb) return "see_xp";
        if (o instanceof FallingBlockEntity) return "see_falling_block";
        if (o instanceof net.minecraft.world.entity.projectile.FireworkRocketEntity) return "see_firework";
        if (o instanceof LivingEntity living) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(o.getType()).getPath();
            // Some living entities have their own keys (and reactions).
            if (o instanceof net.minecraft.world.entity.TamableAnimal t && t.isTame() && id.equals("wolf"))
                return living.isBaby() ? "see_tamed_baby_wolf" : "see_tamed_wolf";
            if (o instanceof net.minecraft.world.entity.animal.sheep.Sheep s && s.isSheared())
                return "see_sheared_sheep";
            if (o instanceof net.minecraft.world.entity.animal.bee.Bee b && b.isAngry())
                return "see_angry_bee";
            return (living.isBaby() || o instanceof AgeableMob a && a.isBaby())
                    ? "see_baby_" + id : "see_" + id;
        }
        return null;
    }

    /**
     * Today's contextual triggers at an Enderer's location, whichever apply.
     */
    static List<String> contexts(ServerLevel level, EnderMan e) {
        List<String> k = new ArrayList<>();
        BlockPos pos = e.blockPosition();
        if (level.dimension() == Level.OVERWORLD) {
            // The sun's slice of the 24000-tick day (morning / afternoon / evening / night).
            long clock = level.getOverworldClockTime();
            long t = clock % 24000L;
            // For example, a day time of 0-3999 is morning, 4000-8999 afternoon, 9000-12499
            // evening, 12500-22999 night, and 23000 and later morning again.
            k.add(t < 4000 ? "time_morning" : t < 9000 ? "time_afternoon"
                    : t < 12500 ? "time_evening" : t < 23000 ? "time_night" : "time_morning");
            if (level.canSeeSky(pos.above()) && !level.isRaining()) {
                // Sky keys need open sky and no rain. Sunrise and night overlap the time keys
                // above but use different ranges.
                if (t >= 23000 || t < 1000) k.add("sky_sunrise");
                else if (t >= 11500 && t < 13000) k.add("sky_sunset");
                else if (t >= Sleep.NIGHT_START && t < Sleep.NIGHT_END) {
                    if (t >= 17000 && t < 19000) k.add("sky_midnight");
                    // Moon phase from the day count. For example, a clock of 50000 is day 2, which
                    // gives "sky_half_moon".
                    int phase = (int) ((clock / 24000L) % 8);
                    k.add(phase == 0 ? "sky_full_moon" : phase == 4 ? "sky_new_moon"
                            : phase == 2 || phase == 6 ? "sky_half_moon"
                            : phase == 1 || phase == 7 ? "sky_almost_full_moon" : "sky_crescent_moon");
                    k.add("sky_stars"); // night sky is clear
                }
            }
        }
        // Real calendar and clock of the server machine, not game time.
        LocalDate today = LocalDate.now();
        String dow = today.getDayOfWeek().name().toLowerCase(); // monday...
        k.add("day_" + dow);
        // ISO day values 6 and 7 are Saturday and Sunday.
        if (today.getDayOfWeek().getValue() >= 6) k.add("day_weekend");
        int mo = today.getMonthValue(), day = today.getDayOfMonth();
        if (mo == 1 && day == 1) k.add("holiday_new_year");
        else if (mo == 2 && day == 14) k.add("holiday_valentine");
        else if (mo == 4 && day == 1) k.add("holiday_april_fools");
        else if (mo == 5 && day == 17) k.add("holiday_minecraft_birthday");
        else if (mo == 10 && day == 31) k.add("holiday_halloween");
        else if (mo == 12 && day == 24) k.add("holiday_christmas_eve");
        else if (mo == 12 && day == 25) k.add("holiday_christmas");
        else if (mo == 12 && day == 31) k.add("holiday_new_years_eve");
        // Independent of the else-if chain above, so Friday the 13th can stack with another key.
        if (day == 13 && today.getDayOfWeek().getValue() == 5) k.add("holiday_friday_13");
        if (mo == 10) k.add("month_october"); else if (mo == 12) k.add("month_december");
        // True for the whole first minute of each real hour. Ambient checks run every second, so
        // it can come up many times in that minute.
        if (java.time.LocalTime.now().getMinute() == 0) k.add("top_of_hour");

        boolean underSky = level.canSeeSky(pos.above());
        // Weather only means something where weather exists.
        // It's raining but the Enderer is under cover: shelter lines apply here.
        boolean weatherWorld = WorldWords.overworld(level);
        if (weatherWorld && level.isRaining() && !underSky) k.add("rain_shelter");
        if (weatherWorld && level.isThundering()) k.add("weather_thunder");
        // Rain in a biome cold enough at this position reads as snow, so both rain and snow keys
        // can apply.
        if (weatherWorld && level.isRaining() && level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel()))
            k.add("weather_snow");
        // biome_cold/hot read the biome's base temperature.
        float temp = level.getBiome(pos).value().getBaseTemperature();
        // Base temperature below 0.15 is cold and above 1.5 is hot. Anything between adds nothing.
        if (temp < 0.15F) k.add("biome_cold");
        else if (temp > 1.5F) k.add("biome_hot");
        // Biome flavor: biomes listed in EndyEvents.BIOMES get their own key.
        level.getBiome(pos).unwrapKey().ifPresent(b -> {
            String f = EndyEvents.BIOMES.get(b.identifier().toString());
            if (f != null) k.add(f);
        });
        // Structure flavor: whichever notice-structure this spot belongs to.
        String structure = EndyEvents.structureAt(level, pos);
        if (!structure.isEmpty()) k.add("at_" + structure);
        if (level.dimension() == Level.NETHER) k.add("dim_nether");
        else if (level.dimension() == Level.END) k.add("dim_end");
        else {
            // Only outside the Nether and the End: under cover and below y 50 counts as
            // underground, above y 140 as high.
            if (!underSky && pos.getY() < 50) k.add("place_underground");
            if (pos.getY() > 140) k.add("place_high");
        }
        // Ground underfoot.
        BlockState under = level.getBlockState(pos.below());
        // The first matching ground wins. Snow also counts when a snow layer fills the Enderman's
        // own block.
        if (under.is(BlockTags.ICE)) k.add("stand_ice");
        else if (under.is(Blocks.SNOW_BLOCK) || level.getBlockState(pos).is(Blocks.SNOW)) k.add("stand_snow");
        else if (under.is(BlockTags.SAND)) k.add("stand_sand");
        else if (under.is(Blocks.MAGMA_BLOCK)) k.add("stand_magma");
        else if (under.is(BlockTags.SOUL_FIRE_BASE_BLOCKS)) k.add("stand_soul");
        // Surroundings (small cube).
        boolean water = false, lava = false, fire = false, camp = false;
        // A 7×4×7 box: x and z from -3 to 3, y from -1 to 2, 196 blocks read per call.
        for (BlockPos b : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, 2, 3))) {
            BlockState s = level.getBlockState(b);
            water |= level.getFluidState(b).is(FluidTags.WATER);
            lava |= level.getFluidState(b).is(FluidTags.LAVA);
            fire |= s.is(BlockTags.FIRE);
            camp |= s.is(BlockTags.CAMPFIRES);
        }
        if (water) k.add("near_water");
        if (lava) k.add("near_lava");
        if (fire) k.add("near_fire");
        if (camp) k.add("near_campfire");
        // Things the wild Enderer is carrying right now.
        BlockState carried = e.getCarriedBlock();
        // Babies only voice interest in flowers; grown-ups narrate everything.
        if (carried != null && (!WildTalkManager.isBaby(e) || carryKind(carried).equals("flower")))
            k.add("carry_" + carryKind(carried));
        // Baby Endermen voice their own contexts too.
        if (WildTalkManager.isBaby(e)) {
            EnderMan parent = parentOf(level, e);
            // 100 is a squared distance: more than 10 blocks from the nearest parent within 32.
            if (parent != null && parent.distanceToSqr(e) > 100) k.add("kid_far");
        }
        if (e instanceof FEnderman f && f.isBabyEnderman() && f.isWaitingForMother()) k.add("baby_waits");
        // Parents talk about THEIR baby when it strays far.
        if (!WildTalkManager.isBaby(e))
            for (var b : level.getEntitiesOfClass(FEnderman.class, e.getBoundingBox().inflate(24),
                    b -> b.isBabyEnderman() && WildTalkManager.isParentOf(e, b)))
                if (b.distanceToSqr(e) > 100) {
                    k.add("baby_far");
                    break;
                }
        return k;
    }

    /**
     * The kind a carry reaction keys off: it never names the block.
     */
    static String carryKind(BlockState s) {
        if (s.is(Blocks.TNT)) return "tnt";
        if (s.is(Blocks.CACTUS)) return "cactus";
        if (s.is(Blocks.PUMPKIN) || s.is(Blocks.CARVED_PUMPKIN)) return "pumpkin";
        if (s.is(Blocks.MELON)) return "melon";
        if (s.is(Blocks.CLAY)) return "clay";
        if (s.is(BlockTags.FLOWERS)) return "flower";
        if (s.is(Blocks.RED_MUSHROOM) || s.is(Blocks.BROWN_MUSHROOM)) return "mushroom";
        if (s.is(Blocks.GRAVEL)) return "gravel";
        if (s.is(BlockTags.SAND)) return "sand";
        if (s.is(Blocks.NETHERRACK) || s.is(BlockTags.NYLIUM)
                || s.is(Blocks.CRIMSON_FUNGUS) || s.is(Blocks.WARPED_FUNGUS) || s.is(Blocks.CRIMSON_ROOTS) || s.is(Blocks.WARPED_ROOTS))
            return "nether";
        if (s.is(Blocks.GRASS_BLOCK)) return "grass";
        if (s.is(BlockTags.DIRT)) return "dirt";
        return "block";
    }

    /**
     * An Enderman's carried block changed. Tamed ones stay quiet; grown-ups comment
     * on anything; babies only when they put down a flower.
     */
    public static void carried(EnderMan e, @Nullable BlockState before, @Nullable BlockState after) {
        // Tame Endermen never react to carrying. Babies say only "put_flower", never a pick line.
        if (!(e.level() instanceof ServerLevel level) || e instanceof FEnderman f && f.isTame()) return;
        if (e instanceof FEnderman f && f.isBabyEnderman()) {
            if (before != null && after == null && carryKind(before).equals("flower"))
                react(level, e, "put_flower", null);
            return;
        }
        // Only picking up and putting down speak. Swapping one block for another says nothing.
        if (before == null && after != null) react(level, e, "pick_" + carryKind(after), null);
        else if (before != null && after == null) react(level, e, "put_" + carryKind(before), null);
    }

    /**
     * A player placed a block: narrate the kind when there is a line for it.
     */
    public static void placed(ServerPlayer p, BlockState s) {
        if (!(p.level() instanceof ServerLevel level) || p.isSpectator()) return;
        String key = "place_" + placeKind(s);
        // Checked before nearby, so a kind without lines still gets the generic "place_block".
        if (!WildReactions.has(key)) key = "place_block"; // a kind with no own lines yet
        nearby(level, p, key, p.position(), p);
    }

    /**
     * The kind of a block, in the keys the place_ lines are written in (also used for breaks).
     */
    static String placeKind(BlockState s) {
        Block b = s.getBlock();
        // Order matters. Carved pumpkin is checked before pumpkin, glazed terracotta before
        // terracotta, and every falling block with its own kind (dragon egg, anvil, concrete
        // powder) before the FallingBlock catch-all further down.
        if (s.is(Blocks.CARVED_PUMPKIN) || s.is(Blocks.JACK_O_LANTERN)) return "pumpkin_face";
        if (s.is(Blocks.PUMPKIN)) return "pumpkin";
        if (s.is(Blocks.MELON)) return "melon";
        if (s.is(Blocks.TNT)) return "tnt";
        // End blocks.
        if (s.is(Blocks.DRAGON_EGG)) return "dragon_egg";
        if (s.is(Blocks.END_ROD)) return "end_rod";
        if (s.is(Blocks.END_STONE) || s.is(Blocks.END_STONE_BRICKS)) return "end_stone";
        if (s.is(Blocks.PURPUR_BLOCK) || s.is(Blocks.PURPUR_PILLAR)
                || s.is(Blocks.PURPUR_STAIRS) || s.is(Blocks.PURPUR_SLAB)) return "purpur";
        if (s.is(Blocks.CHORUS_FLOWER) || s.is(Blocks.CHORUS_PLANT)) return "chorus";
        if (s.is(Blocks.ENDER_CHEST)) return "ender_chest";
        if (s.is(Blocks.BEACON)) return "beacon";
        if (s.is(Blocks.DIAMOND_BLOCK)) return "diamond_block";
        if (s.is(Blocks.EMERALD_BLOCK)) return "emerald_block";
        if (s.is(Blocks.GOLD_BLOCK)) return "gold_block";
        if (s.is(Blocks.IRON_BLOCK)) return "iron_block";
        if (s.is(Blocks.NETHERITE_BLOCK)) return "valuable";
        if (s.is(Blocks.LAPIS_BLOCK) || s.is(Blocks.REDSTONE_BLOCK) || s.is(Blocks.AMETHYST_BLOCK)) return "valuable";
        // Admin-only blocks.
        if (s.is(Blocks.BEDROCK) || s.is(Blocks.BARRIER) || s.is(Blocks.COMMAND_BLOCK)
                || s.is(Blocks.STRUCTURE_BLOCK) || s.is(Blocks.SPAWNER) || s.is(Blocks.LIGHT)) return "creative";
        // Redstone and tech.
        if (s.is(Blocks.OBSERVER)) return "observer";
        if (s.is(Blocks.SCULK_SENSOR) || s.is(Blocks.CALIBRATED_SCULK_SENSOR) || s.is(Blocks.SCULK_SHRIEKER)) return "sculk";
        if (s.is(Blocks.REDSTONE_WIRE) || s.is(Blocks.REPEATER) || s.is(Blocks.COMPARATOR)
                || s.is(Blocks.REDSTONE_LAMP) || s.is(Blocks.PISTON) || s.is(Blocks.STICKY_PISTON)
                || s.is(Blocks.LEVER) || s.is(BlockTags.BUTTONS) || s.is(BlockTags.PRESSURE_PLATES)
                || s.is(Blocks.TRIPWIRE_HOOK) || s.is(Blocks.DAYLIGHT_DETECTOR) || s.is(Blocks.REDSTONE_TORCH) || s.is(Blocks.TARGET)
                || s.is(Blocks.DISPENSER) || s.is(Blocks.DROPPER) || s.is(Blocks.HOPPER)
                || s.is(Blocks.TRAPPED_CHEST) || s.is(BlockTags.RAILS)) return "redstone";
        if (s.is(BlockTags.BEDS)) return "bed";
        if (s.is(Blocks.CRAFTING_TABLE)) return "crafting_table";
        if (s.is(Blocks.FURNACE) || s.is(Blocks.SMOKER) || s.is(Blocks.BLAST_FURNACE)) return "furnace";
        if (s.is(Blocks.CHEST) || s.is(Blocks.BARREL)) return "chest";
        if (s.is(Blocks.BOOKSHELF) || s.is(Blocks.CHISELED_BOOKSHELF)) return "bookshelf";
        if (s.is(Blocks.JUKEBOX) || s.is(Blocks.NOTE_BLOCK)) return "jukebox";
        if (s.is(Blocks.BELL)) return "bell";
        if (s.is(BlockTags.ANVIL)) return "anvil";
        if (s.is(Blocks.COMPOSTER) || s.is(Blocks.LECTERN) || s.is(Blocks.GRINDSTONE)
                || s.is(Blocks.LOOM) || s.is(Blocks.SMITHING_TABLE) || s.is(Blocks.STONECUTTER)
                || s.is(Blocks.CARTOGRAPHY_TABLE) || s.is(Blocks.FLETCHING_TABLE)
                || s.is(Blocks.BREWING_STAND) || s.is(Blocks.CAULDRON)) return "workstation";
        if (s.is(BlockTags.DOORS) || s.is(BlockTags.TRAPDOORS) || s.is(BlockTags.FENCE_GATES)) return "door";
        if (s.is(BlockTags.FENCES) || s.is(BlockTags.WALLS)) return "fence";
        if (s.is(BlockTags.ALL_SIGNS)) return "sign";
        // Light sources.
        if (s.is(Blocks.TORCH) || s.is(Blocks.WALL_TORCH) || s.is(Blocks.LANTERN)
                || s.is(Blocks.GLOWSTONE) || s.is(Blocks.SEA_LANTERN) || s.is(Blocks.SHROOMLIGHT)
                || s.is(BlockTags.CANDLES) || s.is(Blocks.SOUL_TORCH) || s.is(Blocks.SOUL_LANTERN)
                || s.is(Blocks.OCHRE_FROGLIGHT) || s.is(Blocks.PEARLESCENT_FROGLIGHT)
                || s.is(Blocks.VERDANT_FROGLIGHT)) return "light";
        // Campfires fall through the light check above, which doesn't list them.
        if (s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE)) return "campfire";
        if (s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN)) return "obsidian";
        if (s.is(BlockTags.WOOL) || s.is(BlockTags.WOOL_CARPETS)) return "wool";
        if (s.is(BlockTags.IMPERMEABLE) || s.is(Blocks.GLASS_PANE) || s.getBlock() instanceof StainedGlassPaneBlock) return "glass";
        if (b instanceof ConcretePowderBlock) return "concrete_powder";
        String id = BuiltInRegistries.BLOCK.getKey(b).getPath();
        if (id.endsWith("_concrete")) return "concrete";
        if (id.endsWith("glazed_terracotta")) return "glazed_terracotta";
        if (id.endsWith("terracotta")) return "terracotta";
        if (s.is(BlockTags.ICE)) return "ice";
        if (s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.SNOW) || s.is(Blocks.POWDER_SNOW)) return "snow";
        if (s.is(Blocks.SLIME_BLOCK) || s.is(Blocks.HONEY_BLOCK)) return "slime";
        if (s.is(Blocks.HAY_BLOCK)) return "hay";
        if (s.is(Blocks.CAKE) || id.endsWith("candle_cake")) return "cake";
        if (s.is(BlockTags.FLOWER_POTS)) return "flower_pot";
        if (s.is(BlockTags.FLOWERS)) return "flower";
        // Leaves, saplings and small plants; the grass block itself is not a plant.
        if (s.is(BlockTags.LEAVES) || s.is(PortTags.SAPLINGS) || id.contains("grass") && !s.is(Blocks.GRASS_BLOCK)
                || id.contains("fern") || id.contains("vine") || id.contains("bush") || id.contains("moss_carpet")) return "plant";
        if (s.is(Blocks.PRISMARINE) || s.is(Blocks.PRISMARINE_BRICKS) || s.is(Blocks.DARK_PRISMARINE)
                || s.is(Blocks.SPONGE) || s.is(Blocks.WET_SPONGE) || id.contains("coral")
                || s.is(Blocks.DRIED_KELP_BLOCK)) return "ocean";
        // Checked before bricks and stone, so nether bricks and blackstone variants read as
        // nether.
        if (s.is(Blocks.NETHERRACK) || s.is(BlockTags.NYLIUM) || s.is(Blocks.RESPAWN_ANCHOR)
                || id.contains("nether") || id.contains("blackstone") || id.contains("basalt")
                || id.contains("soul") || id.contains("crimson") || id.contains("warped")
                || s.is(Blocks.MAGMA_BLOCK) || id.contains("quartz")) return "nether";
        if (s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || b instanceof net.minecraft.world.level.block.FallingBlock) return "sand";
        if (s.is(BlockTags.DIRT) || s.is(Blocks.FARMLAND) || s.is(Blocks.DIRT_PATH)) return "dirt";
        if (s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS) || id.contains("wood") || id.endsWith("_stairs") && id.contains("oak")) return "wood";
        // Checked before stone, so stone bricks and deepslate bricks read as "bricks". End stone
        // bricks were already taken as end_stone above.
        if (id.contains("brick")) return "bricks";
        if (s.is(BlockTags.BASE_STONE_OVERWORLD) || id.contains("cobblestone") || id.contains("stone")
                || id.contains("deepslate") || id.contains("tuff") || id.contains("granite")
                || id.contains("diorite") || id.contains("andesite")) return "stone";
        return "block"; // neutral fallback: no brick/wood assumption
    }

    /**
     * A block USE kind with its own lines, or null for blocks whose use is not narrated.
     */
    static @Nullable String useKey(BlockState s) {
        String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        if (s.is(Blocks.CRAFTING_TABLE)) return "use_crafting_table";
        if (s.is(Blocks.FURNACE) || s.is(Blocks.SMOKER) || s.is(Blocks.BLAST_FURNACE)) return "use_furnace";
        if (s.is(BlockTags.ANVIL)) return "use_anvil";
        if (s.is(Blocks.GRINDSTONE)) return "use_grindstone";
        if (s.is(Blocks.LOOM)) return "use_loom";
        if (s.is(Blocks.STONECUTTER)) return "use_stonecutter";
        if (s.is(Blocks.SMITHING_TABLE)) return "use_smithing_table";
        if (s.is(Blocks.CARTOGRAPHY_TABLE)) return "use_cartography_table";
        if (s.is(Blocks.BREWING_STAND)) return "use_brewing_stand";
        if (s.is(Blocks.ENCHANTING_TABLE)) return "use_enchanting_table";
        if (s.is(Blocks.BEACON)) return "use_beacon";
        if (s.is(Blocks.JUKEBOX)) return "use_jukebox";
        if (s.is(Blocks.NOTE_BLOCK)) return "use_note_block";
        if (s.is(Blocks.BELL)) return "use_bell";
        if (s.is(Blocks.ENDER_CHEST)) return "use_ender_chest";
        if (s.is(BlockTags.SHULKER_BOXES)) return "use_shulker_box";
        if (s.is(Blocks.CHEST) || s.is(Blocks.TRAPPED_CHEST) || s.is(Blocks.BARREL)) return "use_chest";
        if (s.is(BlockTags.DOORS)) return "use_door";
        if (s.is(BlockTags.TRAPDOORS)) return "use_trapdoor";
        if (s.is(BlockTags.FENCE_GATES)) return "use_fence_gate";
        if (s.is(Blocks.LEVER)) return "use_lever";
        if (s.is(BlockTags.BUTTONS)) return "use_button";
        if (s.is(Blocks.COMPOSTER)) return "use_composter";
        // The _cauldron suffix also catches filled cauldron variants, which are separate blocks.
        if (s.is(Blocks.CAULDRON) || id.endsWith("_cauldron")) return "use_cauldron";
        if (s.is(BlockTags.CAMPFIRES)) return "use_campfire";
        if (s.is(BlockTags.BEDS)) return "use_bed";
        if (s.is(Blocks.RESPAWN_ANCHOR)) return "use_respawn_anchor";
        if (s.is(Blocks.LODESTONE)) return "use_lodestone";
        if (s.is(Blocks.CRAFTER)) return "use_crafter";
        if (s.is(Blocks.DISPENSER) || s.is(Blocks.DROPPER) || s.is(Blocks.HOPPER)) return "use_dispenser";
        if (s.is(Blocks.CHISELED_BOOKSHELF) || s.is(Blocks.LECTERN)) return "use_bookshelf";
        if (s.is(Blocks.DECORATED_POT) || s.is(BlockTags.FLOWER_POTS)) return "use_pot";
        if (s.is(Blocks.CAKE) || id.endsWith("candle_cake")) return "use_cake";
        if (s.is(BlockTags.CANDLES)) return "use_candle";
        return null;
    }

    private static void broke(ServerLevel level, ServerPlayer p, BlockState s) {
        // A quick STRETCH of breaks (8 within ~10s) reads as clearing an area.
        PlayerState st = PLAYERS.computeIfAbsent(p.getUUID(), k -> new PlayerState());
        long now = level.getGameTime();
        // The window opens at the first break after more than 200 ticks (10 seconds) since the
        // window start. It is not a sliding window.
        if (now - st.breakWindowStart > 200) {
            st.breakWindowStart = now;
            st.breaks = 0;
        }
        // Exactly the eighth break in a window says "break_many". Breaks 1-7 and 9 onward get
        // their per-block lines.
        if (++st.breaks == 8) {
            nearby(level, p, "break_many", p.position(), p);
            return;
        }
        String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        String key;
        if (s.is(BlockTags.BEDS)) key = "break_bed";
        else if (s.is(BlockTags.DOORS)) key = "break_door";
        else if (s.is(BlockTags.CROPS)) key = "break_crops";
        else if (s.is(BlockTags.FLOWERS)) key = "break_flower";
        else if (s.is(BlockTags.LEAVES)) key = "break_leaves";
        else if (s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS)) key = "break_wood";
        else if (id.endsWith("_ore")) key = "break_ore";
        else if (s.is(BlockTags.IMPERMEABLE)) key = "break_glass";
        else if (s.is(Blocks.GRASS_BLOCK) || s.is(BlockTags.DIRT)) key = "break_dirt";
        else if (s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL)) key = "break_sand";
        else if (s.is(BlockTags.BASE_STONE_OVERWORLD) || id.contains("cobblestone")) key = "break_stone";
        else if ("workstation".equals(placeKind(s)) || s.is(Blocks.CRAFTING_TABLE) || s.is(Blocks.FURNACE)) key = "break_workstation";
        else return; // anything else: no line
        nearby(level, p, key, p.position(), p);
    }

    private static void hurt(ServerLevel level, EnderMan e, DamageSource source) {
        long now = level.getGameTime();
        // Recorded even when the Enderman is busy, so the calm-down and upsetNear still follow the
        // hit.
        LAST_HURT.put(e.getUUID(), now);
        // A busy Enderman says nothing. Parents, babies and witnesses stay quiet too.
        if (WildTalkManager.busy(e)) return;
        // The most specific line first: by what hurt it (sword, arrow, spell, fire, rain).
        String key = hurtKey(e, source);
        // A hurt baby's parent speaks up first.
        if (WildTalkManager.isBaby(e))
            for (EnderMan parent : level.getEntitiesOfClass(EnderMan.class, e.getBoundingBox().inflate(SEE_RANGE),
                    o -> WildTalkManager.isParentOf(o, e)))
                if (react(level, parent, "baby_hurt", e)) break; // worried line from one parent
        // The specific line comes first. When it has no lines or can't be said, the fallback is
        // "hurt_badly" below 25% health, for example under 10 of 40.
        if (!WildReactions.has(key) || !react(level, e, key, source.getEntity()))
            react(level, e, e.getHealth() < e.getMaxHealth() * 0.25F ? "hurt_badly" : "hurt", source.getEntity());
        // One of its own babies reacts to a hurt parent.
        if (!WildTalkManager.isBaby(e))
            for (EnderMan b : level.getEntitiesOfClass(EnderMan.class, e.getBoundingBox().inflate(SEE_RANGE),
                    o -> WildTalkManager.isBaby(o) && WildTalkManager.isParentOf(e, o)))
                if (react(level, b, "kid_parent_hurt", e)) break;
        // Another Enderer, not family or mate, witnessing it: their own line.
        for (EnderMan o : level.getEntitiesOfClass(EnderMan.class, e.getBoundingBox().inflate(10),
                o -> o != e && !WildTalkManager.isParentOf(o, e) && !WildTalkManager.isParentOf(e, o)
                        && !WildTalkManager.isMates(o, e)))
            if (react(level, o, "see_other_hurt", e)) break;
    }

    /**
     * The reaction key for what hurt this Enderman (most specific available).
     */
    static String hurtKey(EnderMan e, DamageSource source) {
        // Drowning damage: in water, or else from rain.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypeTags.IS_DROWNING)) return e.isInWater() ? "hurt_water" : "hurt_rain";
        if (source.is(DamageTypeTags.IS_FALL)) return "hurt_fall";
        if (source.is(DamageTypes.LAVA)) return "hurt_lava";
        if (source.is(DamageTypeTags.IS_FIRE)) return "hurt_fire";
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return "hurt_explosion";
        if (source.is(DamageTypeTags.IS_LIGHTNING)) return "hurt_lightning";
        if (source.is(DamageTypeTags.IS_FREEZING)) return "hurt_freeze";
        if (source.is(DamageTypes.CACTUS)) return "hurt_cactus";
        if (source.is(DamageTypes.SWEET_BERRY_BUSH)) return "hurt_berry";
        if (source.is(DamageTypes.FALLING_ANVIL)) return "hurt_anvil";
        if (source.is(DamageTypes.FALLING_STALACTITE) || source.is(DamageTypes.STALAGMITE)) return "hurt_dripstone";
        if (source.is(DamageTypes.IN_WALL)) return "hurt_suffocation";
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.WITHER)) return "hurt_magic";
        // Hurt by a player: by the projectile, else by what the player holds.
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (attacker instanceof Player p) {
            // A direct entity other than the player means a projectile or thrown thing. The held
            // item is then ignored.
            if (direct != null && direct != p) {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType()).getPath();
                // contains also matches spectral arrows. Potion and firework ids are matched the
                // same way.
                if (id.contains("arrow")) return "hurt_arrow";
                if (id.equals("snowball")) return "hurt_snowball";
                if (id.equals("egg")) return "hurt_egg";
                if (id.contains("potion")) return "hurt_potion";
                if (id.equals("trident")) return "hurt_trident";
                if (id.contains("firework")) return "hurt_firework";
                return "hurt_by_player";
            }
            ItemStack w = p.getMainHandItem();
            if (w.is(ItemTags.SWORDS)) return "hurt_sword";
            if (w.is(ItemTags.AXES)) return "hurt_axe";
            if (w.is(Items.MACE)) return "hurt_mace";
            if (w.is(ItemTags.HOES) || w.is(ItemTags.SHOVELS) || w.is(ItemTags.PICKAXES)) return "hurt_tool";
            // An empty hand is a fist. Any other held item counts as "hurt_by_player".
            return w.isEmpty() ? "hurt_fist" : "hurt_by_player";
        }
        if (attacker instanceof Mob) return "hurt_by_mob";
        return "hurt";
    }

    /**
     * Commands: queue one variant of a reaction (random if out of range) from this Enderer now.
     */
    public static boolean test(ServerLevel level, EnderMan e, WildReactions.Reaction r, int variant) {
        // Queue every part with the normal pacing.
        long now = level.getGameTime();
        // Out-of-range variants pick a random one. r.variants() must not be empty, or nextInt(0)
        // throws.
        int v = variant >= 0 && variant < r.variants().size()
                ? variant : level.getRandom().nextInt(r.variants().size());
        // Unlike say, this sets no cooldowns and does not check whether the Enderman may speak.
        long at = now;
        for (WildReactions.Part part : r.variants().get(v)) {
            QUEUE.add(new Queued(level, e, fill(level, e, part.text()), part.emote(), part.gesture(), at, null));
            at += WildTalkManager.readTicks(part.text()) - 12;
        }
        SPEAKING_UNTIL.put(e.getUUID(), at + 12);
        // Optional reply from the nearest adult.
        if (!r.replies().isEmpty()) {
            EnderMan other = level.getEntitiesOfClass(EnderMan.class, e.getBoundingBox().inflate(8),
                    o -> o != e && o.isAlive() && !WildTalkManager.isBaby(o)).stream()
                    .min(java.util.Comparator.comparingDouble(o -> o.distanceToSqr(e))).orElse(null);
            // The reply is queued without a speech hold for the replier.
            if (other != null) {
                WildReactions.Part reply = r.replies().get(level.getRandom().nextInt(r.replies().size()));
                QUEUE.add(new Queued(level, other, fill(level, other, reply.text()),
                        reply.emote(), reply.gesture(), at + 14, e));
            }
        }
        return true;
    }

    /**
     * A baby was born: the mother speaks first; if she can't, the father does.
     */
    public static void babyBorn(ServerLevel level, EnderMan mother, EnderMan father) {
        // The father tries only when the mother couldn't say it.
        if (!react(level, mother, "baby_born", null)) react(level, father, "baby_born", null);
        // The baby takes notice itself a few seconds after the parents do.
        level.getEntitiesOfClass(FEnderman.class, mother.getBoundingBox().inflate(6),
                b -> b.isBabyEnderman() && WildTalkManager.isParentOf(mother, b)).stream()
                .min(java.util.Comparator.comparingInt(b -> b.tickCount)) // the newborn
                .ifPresent(b -> LATER.add(new Later(level, b.getUUID(), "kid_born",
                        level.getGameTime() + 60, mother.getUUID())));
    }

    /**
     * A baby Enderman just grew up.
     */
    public static void grewUp(ServerLevel level, EnderMan grown) {
        react(level, grown, "grew_up", null);
    }

    public static void lightning(ServerLevel level, Vec3 at) {
        nearby(level, level.getNearestPlayer(at.x, at.y, at.z, 48, false) instanceof ServerPlayer sp ? sp : null,
                "see_lightning", at, null);
    }

    /**
     * A baby's parent: the nearest living parent of this baby within 32 blocks.
     */
    static @Nullable EnderMan parentOf(ServerLevel level, EnderMan baby) {
        return level.getEntitiesOfClass(EnderMan.class, baby.getBoundingBox().inflate(32),
                        o -> o.isAlive() && WildTalkManager.isParentOf(o, baby)).stream()
                .min(java.util.Comparator.comparingDouble(o -> o.distanceToSqr(baby)))
                .orElse(null);
    }

    /**
     * Once a second, per player: wild baby Endermen nearby say when they strayed far
     * from their parent and when they found it again.
     */
    private static void babies(ServerLevel level) {
        Set<java.util.UUID> seen = new java.util.HashSet<>();
        for (ServerPlayer p : level.players())
            for (FEnderman b : level.getEntitiesOfClass(FEnderman.class, p.getBoundingBox().inflate(24),
                    b -> b.isBabyEnderman() && b.isAlive() && !b.isTame())) {
                // A baby near several players is handled once per pass.
                if (!seen.add(b.getUUID())) continue;
                EnderMan parent = parentOf(level, b);
                // With no parent within 32 blocks the far state is cleared, so a later reunion
                // starts fresh.
                if (parent == null) { // no parent close enough to track
                    BABY_FAR.remove(b.getUUID());
                    continue;
                }
                double d = parent.distanceToSqr(b);
                // Far means more than 12 blocks and found means under 4. Each line fires once per
                // wander, because add and remove return false when nothing changed.
                if (d > 12 * 12 && BABY_FAR.add(b.getUUID()))
                    react(level, b, "kid_far", null);
                else if (d < 4 * 4 && BABY_FAR.remove(b.getUUID()))
                    react(level, b, "kid_found_parent", parent);
            }
        // Every 6000 ticks, ids this level can't resolve are dropped, including babies that are
        // only in other levels.
        if (level.getGameTime() % 6000L == 0L) BABY_FAR.removeIf(id -> level.getEntity(id) == null);
    }

    /**
     * What this baby could be thinking about right now (its own idle pool + whatever
     * the surroundings add).
     */
    static List<String> kidIdle(ServerLevel level, EnderMan e) {
        List<String> k = new ArrayList<>(List.of("kid_bored", "kid_question", "kid_grow_up",
                "kid_counting", "kid_joke", "kid_sings", "kid_proud", "kid_dance"));
        boolean otherKid = !level.getEntitiesOfClass(FEnderman.class, e.getBoundingBox().inflate(8),
                o -> o != e && o.isBabyEnderman() && !o.isTame()).isEmpty();
        if (otherKid) { k.add("kid_play_tag"); k.add("kid_hide_seek"); }
        // A wild grown-up nearby to copy.
        if (!level.getEntitiesOfClass(EnderMan.class, e.getBoundingBox().inflate(8),
                o -> o != e && !WildTalkManager.isBaby(o) && !(o instanceof FEnderman f && f.isTame())).isEmpty())
            k.add("kid_copy_grownup");
        EnderMan parent = parentOf(level, e);
        if (parent != null && parent.distanceToSqr(e) < 8 * 8) k.add("kid_wants_story");
        // Night for these thoughts is 13000-22999, a narrower range than time_night in contexts.
        boolean isNight = level.dimension() == Level.OVERWORLD
                && level.getOverworldClockTime() % 24000L >= Sleep.NIGHT_START
                && level.getOverworldClockTime() % 24000L < Sleep.NIGHT_END;
        // Light level below 6 counts as dark in any dimension.
        if (isNight || level.getMaxLocalRawBrightness(e.blockPosition()) < 6) k.add("kid_scared_dark");
        if (isNight) k.add("kid_sleepy");
        if (level.dimension() != Level.END) k.add("kid_misses_end");
        if (level.getNearestPlayer(e, 10) != null) k.add("kid_wants_human");
        boolean sky = level.canSeeSky(e.blockPosition().above());
        if (level.dimension() == Level.OVERWORLD && sky && !level.isRaining()) k.add("kid_sky_wonder");
        if (level.dimension() == Level.OVERWORLD && level.isRaining() && !sky) k.add("kid_rain_watch");
        return k;
    }

    /**
     * An Enderman just teleported: the baby itself, a baby it carried, or one of its far
     * wild babies remarks on it.
     */
    public static void teleported(ServerLevel level, FEnderman who, java.util.List<FEnderman> rode) {
        if (!EndrinaSettings.wildReactions()) return;
        // 10 ticks after the jump. Every branch schedules through LATER, so react runs its checks
        // then.
        long at = level.getGameTime() + 10; // shortly after the jump lands
        if (who.isBabyEnderman()) { // the baby itself teleported
            LATER.add(new Later(level, who.getUUID(),
                    who.hasFirst("first_teleport") ? "kid_teleport_ride" : "first_teleport", at, null));
            // The first is marked only when some kid line exists for it.
            if (!who.hasFirst("first_teleport") && hasFor(List.of("kid"), "first_teleport"))
                who.markFirst("first_teleport");
            return;
        }
        if (!rode.isEmpty()) { // one baby remembers being carried (first-time story first)
            // Only one carried baby remembers the ride, whichever the list gives first.
            FEnderman b = rode.iterator().next();
            boolean first = !b.hasFirst("first_teleport") && hasFor(List.of("kid"), "first_teleport");
            if (first) b.markFirst("first_teleport");
            LATER.add(new Later(level, b.getUUID(),
                            first ? "first_teleport" : "kid_teleport_ride", at, who.getUUID()));
            return;
        }
        // Only babies of this parent that are more than 8 blocks away and within 48 count.
        for (FEnderman b : level.getEntitiesOfClass(FEnderman.class, who.getBoundingBox().inflate(48),
                b -> b.isBabyEnderman() && !b.isTame() && WildTalkManager.isParentOf(who, b)
                        && b.distanceToSqr(who) > 8 * 8)) {
            LATER.add(new Later(level, b.getUUID(), "kid_parent_teleports", at, null));
            return; // only one far baby gets the worried line
        }
    }

    /**
     * What a rideable vehicle IS, in the keys the ride lines are written in.
     */
    static String rideKind(Entity v) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).getPath();
        // Substring matching also catches chest boats and minecart variants. The "horse" suffix
        // covers skeleton and zombie horses.
        if (id.contains("boat") || id.contains("raft")) return "boat";
        if (id.contains("minecart")) return "minecart";
        if (id.endsWith("horse") || id.equals("donkey") || id.equals("mule")) return "horse";
        if (id.contains("llama")) return "llama";
        // A few mounts by their own id; anything else is "other".
        return java.util.Set.of("pig", "strider", "camel", "happy_ghast", "nautilus").contains(id) ? id : "other";
    }

    /**
     * Statistics that happen without touching the block/entity events first.
     */
    public static void onStat(ServerPlayer player, net.minecraft.stats.Stat<?> stat) {
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator()) return;
        String key = null;
        // A totem use arrives as an item-use stat, not as a block or entity event.
        if (stat.getType() == Stats.ITEM_USED && stat.getValue() == Items.TOTEM_OF_UNDYING) {
            key = "player_totem";
        } else if (stat.getType() == Stats.CUSTOM && stat.getValue() instanceof Identifier res) {
            key = res.equals(Stats.RAID_TRIGGER) ? "player_raid_starts"
                    : res.equals(Stats.RAID_WIN) ? "player_raid_won"
                    : res.equals(Stats.FISH_CAUGHT) ? "player_fishes"
                    : res.equals(Stats.TRADED_WITH_VILLAGER) ? "player_trades"
                    // Which disc is playing is read from a nearby jukebox.
                    : res.equals(Stats.PLAY_RECORD) ? musicKey(level, player.blockPosition()) : null;
        }
        // A null key or a line already said ends here. Only music keys get a fallback.
        if (key == null || nearby(level, player, key, player.position(), player)) return;
        // Discs 11 and 13 fall back to "player_music_spooky". Others fall back to "player_music".
        // Spooky itself is not retried.
        if (key.startsWith("player_music_") && !key.equals("player_music_spooky"))
            nearby(level, player, key.endsWith("_11") || key.endsWith("_13")
                    ? "player_music_spooky" : "player_music", player.position(), player);
    }

    /**
     * Reading the now-playing disc from a nearby jukebox (the stat only knows the use).
     */
    private static String musicKey(ServerLevel level, BlockPos at) {
        // Scans a 13×13×13 box, 2197 positions, and uses the first jukebox found holding an item.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-6, -6, -6), at.offset(6, 6, 6)))
            if (level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.JukeboxBlockEntity jb
                    && !jb.getTheItem().isEmpty()) {
                String disc = BuiltInRegistries.ITEM.getKey(jb.getTheItem().getItem()).getPath();
                // For example, "music_disc_cat" gives "player_music_cat". A non-disc item gives
                // "player_music".
                return disc.startsWith("music_disc_") ? "player_music_" + disc.substring("music_disc_".length())
                        : "player_music";
            }
        return "player_music";
    }

    /**
     * A monster used or broke a door; the nearest player within 32 blocks gets the line.
     */
    public static void zombieDoor(ServerLevel level, Mob mob, BlockPos door, boolean broken) {
        Vec3 at = Vec3.atCenterOf(door);
        // Only Monster instances speak. Other mobs at doors are ignored.
        if (!(mob instanceof net.minecraft.world.entity.monster.Monster)) return;
        ServerPlayer near = level.getNearestPlayer(at.x, at.y, at.z, 32, false) instanceof ServerPlayer sp ? sp : null;
        if (near != null) nearby(level, near, broken ? "see_zombie_door_broken" : "see_zombie_door", at, null);
    }

    /**
     * A player bred animals: one line per animal group.
     */
    public static void bred(ServerPlayer player, LivingEntity parent) {
        if (!(player.level() instanceof ServerLevel level)) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(parent.getType()).getPath();
        // Ids not in any set, including mules, fall into "wild".
        String group = Set.of("cow", "mooshroom", "sheep", "pig", "chicken", "goat", "rabbit").contains(id) ? "farm"
                : Set.of("wolf", "cat", "ocelot", "fox", "axolotl", "parrot").contains(id) ? "pets"
                : Set.of("horse", "donkey", "llama", "trader_llama", "camel").contains(id) ? "horses" : "wild";
        nearby(level, player, "player_breeds_" + group, parent.position(), parent);
    }

    /**
     * True within the post-hurt calm window.
     */
    public static boolean recentlyHurt(Entity e, long now) {
        Long t = LAST_HURT.get(e.getUUID());
        // now >= t keeps a time that lies in the future from counting as hurt.
        return t != null && now - t < CALM_AFTER && now >= t;
    }

    /**
     * Keeps this Enderman from commenting for the given ticks.
     */
    public static void hush(EnderMan e, long ticks) {
        // Overwrites the cooldown, so a shorter hush can also cut a longer one.
        NEXT_COMMENT.put(e.getUUID(), e.level().getGameTime() + ticks);
    }

    /**
     * Extends an Enderman's live speech hold.
     */
    public static void speaking(EnderMan e, long until) {
        // Only ever extends the hold. An earlier time leaves it unchanged.
        SPEAKING_UNTIL.merge(e.getUUID(), until, Math::max);
    }

    /**
     * Queues a reaction to run after a delay.
     */
    public static void later(ServerLevel level, EnderMan e, String trigger, int delay,
                             @Nullable Entity subject) {
        LATER.add(new Later(level, e.getUUID(), trigger, level.getGameTime() + delay,
                subject == null ? null : subject.getUUID()));
    }

    /**
     * A player's pet or mount just died: grief info, not a cheer.
     */
    public static void petDied(ServerPlayer owner, LivingEntity pet) {
        if (!(pet.level() instanceof ServerLevel level)) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()).getPath();
        String kind = id.equals("wolf") ? "wolf" : id.equals("cat") || id.equals("ocelot") ? "cat"
                : id.equals("parrot") ? "parrot" : Set.of("horse", "donkey", "mule", "llama",
                "trader_llama", "camel", "skeleton_horse", "zombie_horse").contains(id) ? "horse" : "other";
        // The owner only counts when within 48 blocks of the pet.
        ServerPlayer near = owner.distanceToSqr(pet) < 48 * 48 ? owner : null;
        nearby(level, near, "player_pet_dies_" + kind, pet.position(), null);
    }

    /**
     * Advancements a player earned, except recipes.
     */
    public static void advancement(ServerPlayer player, String id) {
        // Recipe unlocks are filtered out here, before the switch.
        if (!(player.level() instanceof ServerLevel level) || id.startsWith("recipes/")) return;
        String key = switch (id) {
            case "story/mine_diamond" -> "player_adv_diamonds";
            case "story/enter_the_nether" -> "player_adv_nether_portal";
            case "story/enter_the_end" -> "player_adv_end_portal";
            case "end/kill_dragon" -> "player_adv_dragon";
            // Any other advancement, by its tab. Recipes never reach here.
            default -> id.contains("/") ? "player_adv_" + id.substring(0, id.indexOf('/')) : null;
        };
        if (key != null) nearby(level, player, key, player.position(), player);
    }
}
