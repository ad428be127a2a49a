package net.quaneria.friendlyenderman.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Phrasebook;
import net.quaneria.friendlyenderman.entity.speech.SecretBook;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class EndyEvents {
    /**
     * This is set just before a course line is said and cleared when saying fails.
     */
    private static boolean chatNext;

    /** A line waiting to be said. */
    record Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires,
                   int subject, @Nullable Vec3 at, int speaker, boolean force) {

        Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires) {
            // -1 for subject and speaker, and null for at, mean none. Lines made this way are not
            // forced.
            this(key, step, detail, memory, expires, -1, null, -1, false);
        }

        boolean urgent() {
            return EndyEvents.isUrgent(Situations.resolve(key));
        }

        boolean danger() {
            return EndyEvents.isDanger(Situations.resolve(key));
        }

        /** Whether the situation belongs to a light section and is not a danger. */
        boolean light() {
            // A key with no situation is never light.
            Situations.Situation sit = Situations.get(Situations.resolve(key));
            return sit != null && EndyEvents.LIGHT_SECTIONS.contains(sit.section()) && !danger();
        }

        /**
         * All fields but the expiry are carried over unchanged.
         */
        Pending withExpires(long expires) {
            return new Pending(key, step, detail, memory, expires, subject, at, speaker, force);
        }
    }

    /** A stat milestone with its steps. */
    private record Milestone(String key, String[] stats, long[] steps, String unit) {}

    /** "What's that?" — answer on the spot with what the player is looking at. */
    public static void whatsThat(FEnderman endy, ServerPlayer owner) {
        Vec3 from = owner.getEyePosition();
        Vec3 to = from.add(owner.getViewVector(1.0f).scale(16.0));
        Entity seen = null;
        double best = Double.MAX_VALUE;
        // The search box is the player's box stretched along the 16-block ray and grown by 1. Only
        // living creatures that are still alive are considered, and the player is left out.
        for (Entity e : owner.level().getEntities(owner,
                owner.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive())) {
            // Boxes are grown by 0.3 so small or thin creatures are easier to point at, and the
            // closest hit along the ray is kept.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                best = from.distanceToSqr(hit.get());
                seen = e;
            }
        }
        // The third argument is false, so fluids do not stop the ray.
        HitResult block = owner.pick(16.0, 1.0f, false);
        boolean blockHit = block instanceof BlockHitResult b && block.getType() != HitResult.Type.MISS;
        // Both distances are squared, so they compare directly. The creature wins ties and wins
        // whenever no block is hit.
        if (seen != null && (!blockHit || best <= from.distanceToSqr(block.getLocation()))) {
            if (seen == endy) {
                bond(endy, "chat_what_me", 1L);
                return;
            }
            // The key is built from the entity type's path, so a zombie gives "see_zombie".
            String key = "see_" + BuiltInRegistries.ENTITY_TYPE.getKey(seen.getType()).getPath();
            // the exact one if we know it, else a general one for creatures
            bond(endy, Situations.has(key) ? key : "chat_what_creature", 1L);
        } else if (blockHit) {
            BlockPos pos = ((BlockHitResult) block).getBlockPos();
            Block hitBlock = owner.level().getBlockState(pos).getBlock();
            // a block with a line of its own
            String key = placeKey(BuiltInRegistries.BLOCK.getKey(hitBlock).getPath(), hitBlock);
            if (key != null && Situations.has(key)) {
                bond(endy, key, 1L);
            } else {
                // now and then, a word about the biome there
                String biome = owner.level().getBiome(pos).unwrapKey()
                        .map(k -> "biome_" + k.identifier().getPath())
                        .orElse("");
                // When the biome has its own line, it is chosen one time in three.
                bond(endy, Situations.has(biome) && endy.getRandom().nextInt(3) == 0
                        ? biome : "chat_what_block", 1L);
            }
        } else {
            bond(endy, "chat_what_sky", 1L);
        }
    }

    /** Stores a memory once, if its situation exists. */
    public static void remember(FEnderman endy, String memory) {
        // Only the part before the first "|" names the situation, so "mem_totem|x" is checked as
        // "mem_totem". putIfAbsent keeps the first time a memory was stored.
        if (endy.level() instanceof ServerLevel level && Situations.has(memory.split("\\|", 2)[0])) {
            endy.getEndyEvents().memories.putIfAbsent(memory, level.getOverworldClockTime());
        }
    }

    /** Remembers only what happened near him. */
    public static void witness(Player player, String memory) {
        FEnderman endy = endyOf(player);
        if (endy != null && near(endy, player)) remember(endy, memory);
    }

    /** Counts repeats of the same chain inside the window. */
    private static int count(State s, String chain, long now, long window) {
        Long last = s.chainLast.get(chain);
        // A streak goes on only if the last repeat is inside the window and not in the future.
        // With window 100 and last 50, a repeat at 120 adds one, while one at 200, or one at 40
        // after the clock ran back, starts again at 1.
        int n = last != null && now - last <= window && now >= last
                ? s.chainCount.getOrDefault(chain, 0) + 1 : 1;
        s.chainCount.put(chain, n);
        s.chainLast.put(chain, now);
        return n;
    }

    /** Posts the event for the first repeats, then the chain line, stepping up with each repeat. */
    public static void postRepeatable(Player player, String event, String chain, int before, long window, long minGap,
                                      @Nullable String memory) {
        FEnderman endy = endyOf(player);
        if (endy == null) return;
        State s = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // `before` is the number of repeats that still use the event itself
        Long last = s.lastPosted.get(event + "|count");
        // A call inside minGap is dropped entirely. It neither counts toward the chain nor
        // refreshes the timestamp. A clock that ran backwards skips the gap.
        if (minGap > 0L && last != null && now - last < minGap && now >= last) return;
        s.lastPosted.put(event + "|count", now);
        int n = count(s, chain, now, window);
        // With before = 2, repeats 1 and 2 post the event, repeat 3 posts chain step 0, repeat 4
        // step 1, and from repeat 7 on the step stays at 4.
        if (n <= before) post(player, event, 0, null, memory, 0L);
        else post(player, chain, Math.min(n - before - 1, 4), null, memory, 0L);
    }

    /** Number of language lessons. */
    public static int courseCount() {
        Situations.Situation s = Situations.get("language_lesson");
        // This is 0 when the situation is missing, and teachCourse then does nothing.
        return s == null ? 0 : s.lines().size();
    }

    /**
     * The language course: an intro, an explanation after the fifth lesson, and one
     * lesson every {@code EndrinaSettings.courseEveryTicks()} ticks.
     */
    private static boolean teachCourse(ServerLevel level, FEnderman endy, State s, Player owner, int trust, long now) {
        int total = courseCount();
        if (total == 0 || trust < 25
                || !endy.firstWords.done || HeartTalks.afterglow(owner)
                || endy.firstWords.justEnded(level.getGameTime())) return false;
        // the very first start waits a while before the intro
        if (endy.courseSpecial == 0 && endy.nextCourseAt == 0L) {
            // On the first start the intro is put off by 6000 ticks, five minutes at 20 ticks a
            // second.
            endy.nextCourseAt = now + 6000L;
            return false;
        }
        // not yet due; a due time more than one interval ahead is ignored
        if (endy.nextCourseAt > 0L && now < endy.nextCourseAt
                && now >= endy.nextCourseAt - EndrinaSettings.courseEveryTicks()) return false;
        int step = 0;
        int next = endy.courseProgress + 1;
        String key;
        if (endy.courseSpecial == 0) {
            key = "course_intro";
        } else if (endy.courseProgress == 5 && endy.courseSpecial == 1) {
            key = "course_explain";
        } else if (next <= total) {
            // Each lesson has its own trust floor. lines() is zero-based, so lesson next sits at
            // next - 1.
            if (trust < Situations.get("language_lesson").lines().get(next - 1).minTrust()) return false;
            key = "language_lesson";
            // The step is 1000 plus the zero-based lesson index, so lesson 3 has step 1002 and is
            // shown as "#3".
            step = 1000 + next - 1;
        } else {
            // all lessons done: repeat a random one
            key = "language_lesson";
            step = 1000 + endy.getRandom().nextInt(total);
        }
        // lessons carry their number
        String number = key.equals("language_lesson") ? "#" + (step - 1000 + 1) : null;
        // chatNext is raised before say and dropped again when nothing was said, so a refusal
        // leaves it unset.
        chatNext = true;
        // Course lines are forced and expire 100 ticks after now.
        if (!say(level, endy, s, owner, new Pending(key, step, number, null, now + 100L, -1, null, -1, true), 0L,
                trust)) {
            chatNext = false;
            return false;
        }
        // The next due time moves forward only after a line was actually said.
        endy.nextCourseAt = now + EndrinaSettings.courseEveryTicks();
        // lesson #67 is the hidden rickroll
        if (owner instanceof ServerPlayer sp && key.equals("language_lesson") && step == 1000 + 67 - 1)
            FEnderman.award(level, sp, "rickrolled");
        // This is awarded on every course line that was said, not only the first.
        if (owner instanceof ServerPlayer friend) FEnderman.award(level, friend, "stranger_to_friend");

        if (key.equals("course_intro")) {
            endy.courseSpecial = 1;
            // Making the next lesson due now lets lesson 1 follow the intro on the next call,
            // instead of waiting a full interval.
            endy.nextCourseAt = now;
        } else if (key.equals("course_explain")) {
            endy.courseSpecial = 2;
        } else if (next <= total) {
            // Progress moves only for a new lesson. The explanation and repeated lessons leave it
            // as it was.
            endy.courseProgress = next;
            if (owner instanceof ServerPlayer learner) {
                if (next >= total) FEnderman.awardCriterion(level, learner, "endys_everything", "courses");
                // the last lesson is credited later by finishCourses
                if (next < total) FEnderman.awardCourses(level, learner, next);
                else {
                    // The last lesson is held back here: total - 1 is credited now, and
                    // courseAwardAfter keeps the full count for finishCourses.
                    FEnderman.awardCourses(level, learner, total - 1);
                    s.courseAwardAfter = total;
                }
            }
        }
        return true;
    }

    /** Credits the held-back lessons; after the whole course, hands over the books. */
    private static void finishCourses(ServerLevel level, State s, ServerPlayer sp) {
        int done = s.courseAwardAfter;
        // The field is cleared before anything is awarded, so the held-back credit is paid only
        // once.
        s.courseAwardAfter = 0;
        FEnderman.awardCourses(level, sp, done);
        if (done >= courseCount()) {
            Phrasebook.give(sp);
            // The flag in said makes the secret book a one-time gift, and it comes only if at
            // least one secret was said.
            if (SecretBook.count(s.said) > 0 && !s.said.containsKey("flag:secret_book_fluent")) {
                s.said.put("flag:secret_book_fluent", level.getOverworldClockTime());
                SecretBook.give(sp, s.said, "Endrina");
                post(sp, "secret_book", 1L);
            }
        }
    }

    /** The player asked for a lesson by number: repeat it if learned, otherwise refuse. */
    public static void requestCourse(ServerLevel level, FEnderman endy, int number) {
        Player owner = endy.getOwnerPlayer();
        if (owner == null || courseCount() == 0) return;
        State s = endy.getEndyEvents();
        long now = level.getGameTime();
        Pending p;
        // Only lessons already learned, 1 through courseProgress, are repeated. Zero, negatives
        // and later numbers are refused. Neither case moves the progress or the due time.
        if (number >= 1 && number <= endy.courseProgress) {
            p = new Pending("language_lesson", 1000 + number - 1, "#" + number, null, now + 100L, -1, null, -1,
                    true);
            // lesson #67 is the hidden rickroll
            if (number == 67 && owner instanceof ServerPlayer sp)
                FEnderman.award(level, sp, "rickrolled");
        } else {
            // The refusal detail has two parts split by "|": the number asked for, and how far the
            // course has got.
            String current = endy.courseProgress == 0 ? "the very first one"
                    : "course " + endy.courseProgress;
            p = new Pending("course_refuse", 0, "course " + number + "|" + current, null, now + 100L, -1, null, -1,
                    true);
        }
        chatNext = true;
        // The request uses the enderman's current trust.
        if (!say(level, endy, s, owner, p, 0L, endy.getTrust())) chatNext = false;
    }

    /** Speaks a specific line right now; returns whether it was said. */
    public static boolean sayNow(ServerLevel level, FEnderman endy, String key, int step) {
        Player owner = endy.getOwnerPlayer();
        if (owner == null || !Situations.has(key)) return false;
        State s = endy.getEndyEvents();
        // what the line can aim at, if anything
        Situations.Situation situation = Situations.get(key);
        int speaker = -1;   // reply lines are spoken by the other enderman
        int subject = -1;
        // Lines that involve other endermen look for the nearest one within 16 blocks. A reply
        // line is spoken by that enderman, and an ender line only aims at it.
        if (situation != null && (situation.ender() || situation.reply())) {
            Entity other = nearestEnderer(level, endy, 16.0);
            if (other != null) {
                subject = other.getId();
                speaker = situation.reply() ? other.getId() : -1;
            } else if (situation.reply()) {
                // A reply line needs someone to give it. With no enderman in range, nothing is
                // said.
                return false;   // no one to answer
            }
        }
        return say(level, endy, s, owner,
                new Pending(key, step, null, null, level.getGameTime() + 100L, subject, null, speaker, true),
                0L, endy.getTrust());
    }

    /** Stats → events, each tied to a line or a memory. */
    public static void onStat(ServerPlayer player, Stat<?> stat) {
        // Wild reactions run for every player, even one without an enderman.
        WildReactManager.onStat(player, stat);
        // the rest only for a player who has an enderman
        if (endyOf(player) == null) return;
        if (stat.getType() == Stats.ITEM_USED && stat.getValue() instanceof Item item) {
            if (item == Items.CHORUS_FRUIT) {
                post(player, "chorus_teleport", 1200L);
            } else if (item == Items.BONE_MEAL) {
                post(player, "farm_bone_meal", 3600L);
            } else if (item == Items.EGG || item == Items.BLUE_EGG || item == Items.BROWN_EGG) {
                post(player, "farm_egg", 3600L);
            } else if (item == Items.MAP) {
                post(player, "explore_map", 6000L);
            } else if (item == Items.ENDER_PEARL) {
                post(player, "ender_pearl", 2400L);
            } else if (item == Items.TOTEM_OF_UNDYING) {
                post(player, "totem_used", 0, null, "mem_totem", 0L);
            } else if (item == Items.WATER_BUCKET) {
                // water is not placed in the Nether
                if (player.level().dimension() != Level.NETHER) onPlace(player, "place_water", "Water");
            } else if (item == Items.LAVA_BUCKET) {
                onPlace(player, "place_lava", "Lava");
            } else if (item instanceof BlockItem blockItem) {
                // Every use of a block item counts as placing a block, whether or not that block
                // has a line.
                onBlockPlaced(player);
                Block block = blockItem.getBlock();
                String key = placeKey(BuiltInRegistries.BLOCK.getKey(block).getPath(), block);
                // A null key means this block gets no placing line.
                if (key != null) onPlace(player, key, block.getName().getString());
            } else if (new ItemStack(item).has(DataComponents.FOOD)) {
                // eating while in danger gets its own line
                if (player.level() instanceof ServerLevel sl && inDanger(sl, player)) {
                    boolean golden = item == Items.GOLDEN_APPLE || item == Items.ENCHANTED_GOLDEN_APPLE;
                    post(player, golden ? "danger_eat_golden" : "danger_eat", 200L);
                } else {
                    // Ordinary eating uses a 20-tick gap, so each bite can be answered almost at
                    // once.
                    post(player, eatKey(item), 20L);
                }
            }
        } else if (stat.getType() == Stats.ITEM_PICKED_UP && stat.getValue() instanceof Item pickedItem) {
            onPickedUp(player, pickedItem);
        } else if (stat.getType() == Stats.ITEM_CRAFTED && stat.getValue() instanceof Item craftedItem) {
            onCraft(player, craftedItem);
        } else if (stat.getType() == Stats.ITEM_BROKEN && stat.getValue() instanceof Item brokenItem) {
            // The detail is the broken item's display name.
            post(player, "item_broken", 0, new ItemStack(brokenItem).getHoverName().getString(), null, 0L);
        } else if (stat.getType() == Stats.CUSTOM && stat.getValue() instanceof Identifier id) {
            if (id.equals(Stats.RAID_TRIGGER)) {
                post(player, "raid_start", 0, null, "mem_first_raid", 1200L);
            } else if (id.equals(Stats.RAID_WIN)) {
                post(player, "raid_won", 0, null, null, 1200L);
            } else if (id.equals(Stats.BELL_RING)) {
                post(player, "bell_ring", 1200L);
            } else if (id.equals(Stats.PLAY_NOTEBLOCK) || id.equals(Stats.TUNE_NOTEBLOCK)) {
                post(player, "note_block", 1200L);
            } else if (id.equals(Stats.DAMAGE_BLOCKED_BY_SHIELD)) {
                post(player, "shield_block", 1200L);
            } else if (id.equals(Stats.PLAY_RECORD)) {
                onMusic(player);
            } else if (id.equals(Stats.ENCHANT_ITEM)) {
                post(player, "enchant", 0, null, "mem_first_enchant", 1200L);
            } else if (id.equals(Stats.TRADED_WITH_VILLAGER)) {
                post(player, "trade", 0, null, "mem_first_trade", 2400L);
            } else if (id.equals(Stats.FISH_CAUGHT)) {
                endyOf(player).getEndyEvents().fishedAt = player.level().getGameTime();
            } else if (id.equals(Stats.INTERACT_WITH_BREWINGSTAND)) {
                post(player, "brew", 6000L);
            } else if (id.equals(Stats.JUMP) && player.isSprinting()) {
                // Only jumps taken while sprinting are counted.
                endyOf(player).getEndyEvents().sprintJumps++;
            } else if (id.equals(Stats.EAT_CAKE_SLICE)) {
                post(player, "eat_cake", 1200L);
            }
        }
    }

    /** Advancements that have a line of their own. */
    private static final Map<String, String> FAMOUS_ADVANCEMENTS = Map.ofEntries(
        Map.entry("story/mine_diamond",       "adv_diamonds"),
        Map.entry("story/enter_the_nether",   "adv_nether_portal"),
        Map.entry("story/enter_the_end",      "adv_end_portal"),
        Map.entry("story/cure_zombie_villager","adv_cure_zombie"),
        Map.entry("story/lava_bucket",        "adv_hot_stuff"),
        Map.entry("adventure/kill_a_mob",     "adv_monster_hunter"),
        Map.entry("adventure/sniper_duel",    "adv_sniper"),
        Map.entry("adventure/totem_of_undying","adv_totem"),
        Map.entry("adventure/adventuring_time","adv_adventuring_time"),
        Map.entry("end/elytra",               "adv_elytra"),
        Map.entry("nether/create_beacon",     "adv_beacon"),
        Map.entry("nether/netherite_armor",    "adv_netherite"),
        Map.entry("nether/summon_wither",     "adv_wither"),
        Map.entry("husbandry/balanced_diet",  "adv_balanced_diet"),
        Map.entry("husbandry/bred_all_animals","adv_two_by_two"));

    private static final Map<String, String> FOOD_GROUPS = new HashMap<>();
    private static final float OWN_FOOD_LINES = 0.6f;
    private static final Milestone[] MILESTONES;
    private static final Map<String, Stat<Identifier>> CUSTOM_STATS;
    /**
     * 1200 ticks is one minute.
     */
    private static final long BOSS_GAP = 1200L;
    private static final Set<String> BOSSES;
    private static final Set<String> GEAR;
    private static final Map<String, String> CRAFTS;
    private static final Map<UUID, Long> TAKING_FROM_FURNACE;
    private static final EquipmentSlot[] ARMOR_SLOTS;
    public static final long ARMOR_GAP = 600L;
    /**
     * 12000 ticks is ten minutes.
     */
    public static final long ARMOR_SAME_ITEM = 12000L;
    public static final double SPYGLASS_RANGE = 64.0;
    public static final double SPYGLASS_FAR = 20.0;
    public static final int SPYGLASS_SECONDS = 2;
    public static final long SPYGLASS_GAP = 1200L;
    public static final int SPRINT_SECONDS = 4;
    public static final int SPRINT_JUMPS = 5;
    public static final double RUN_FAR = 300.0;
    public static final int RUN_STOP_SECONDS = 4;
    public static final long RUN_GAP = 2400L;
    private static final long[] CATCH_UP_COUNTS;
    private static final String CATCH_UP_KEY = "count:catch_up";
    private static final long BUMP_GAP = 400L;
    private static final long BUMP_AGAIN = 800L;
    private static final Set<String> PLACE_FAMILIES;
    private static final long PLACE_ANY_GAP = 400L;
    private static final long PLACE_FAMILY_GAP = 6000L;
    private static final Map<String, String> PLACE_EXACT;
    private static final String[] STONE_WORDS;
    private static final String[] IDLE_TOPICS;
    public static final int STARE_SECONDS = 3;
    public static final int SLAP_AFTER_SECONDS = 8;
    public static final int STARE_OK_TRUST = 75;
    public static final int BLUSH_SECONDS = 8;
    public static final int BLUSH_TRUST = 25;
    public static final int EMBARRASSED_SECONDS = 15;
    public static final int EAT_WATCHED_SECONDS = 2;
    private static final long EXTRA_GAP = 3600L;
    private static final Set<String> FISH_ITEMS;
    private static final Set<String> FISH_TREASURE;
    private static final Map<UUID, Long> TAKING_FROM_SMITHING;
    public static final int FRIEND_SECONDS = 2400;
    public static final double PEOPLE_RANGE = 16.0;
    public static final double SHY_RANGE = 12.0;
    private static final long PEOPLE_GAP = 12000L;
    private static final String TIME = "mp_time:";
    private static final String FRIEND = "mp_friend:";
    private static final String DISLIKE = "mp_dislike:";
    private static final Map<UUID, Long> JOINED;
    private static final long JOIN_QUIET = 400L;
    private static final long MIN_GAP = 60L;
    private static final String[] MOON;
    static final Map<String, String> BIOMES;
    /**
     * 24000 ticks is one full Minecraft day.
     */
    private static final long PLACE_AGAIN_TICKS = 24000L;
    public static final int RIDE_LONG_SECONDS = 120;
    public static final double RIDE_FAR = 300.0;
    public static final double RIDE_FAST = 9.0;
    public static final int RIDE_JUMPS = 3;
    public static final long RIDE_GAP = 2400L;
    private static final String[][] EFFECTS;
    /** Two minutes, in ticks. */
    public static final long AFK_TICKS = 2400L;
    private static final Set<String> BOSS_IDS;
    private static final ResourceKey<Structure> ABANDONED_CAMP;

}
