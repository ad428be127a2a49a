/*
 * Plays a scripted reunion between Bram and a villager tagged as Tobin, then lets the player pick
 * a reward from a chain of four-way wheels, with all spoken text read from the JSON that
 * BramStory.lines() returns. tryStart picks a player, and start hands NpcTalk a fixed sequence of
 * lines, pauses and run callbacks. Each wheel callback queues its own lines and opens the next
 * wheel, ending in finish or decline, which record a per-player reward tag and call done. The
 * static IN_SCENE map holds each Tobin's gaze stage; those callbacks write it and reunionTick
 * reads it, while doneTick handles Bram once the scene is over.
 */
package net.quaneria.friendlyenderman.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.mixin.VillagerTradesInvoker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The reunion of Bram and Tobin at the forge, and the reward Bram gives the player afterwards.
 */
public final class ForgeScene {

    /**
     * Only static members are used, so no instances are made.
     */
    private ForgeScene() {}

    /** Prefix of the Bram tag that records a player's reward choice: D, 1, 2 or 3. */
    public static final String REWARD = "friendlyenderman.bram_reward:";

    /** Speaker name used for Tobin's lines. */
    public static final String TOBIN_NAME = "Tobin";

    // Wheel directions.
    private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    /** Minimum villager xp Bram has once the scene is done. */
    public static final int MASTER_XP = 250;

    /** Tobins currently in the reunion, with a stage: 1 looks at Bram, 2 looks at the player. */
    private static final Map<UUID, Integer> IN_SCENE = new HashMap<>();

    /**
     * Whether {@code tobin} is part of the reunion.
     */
    public static boolean inScene(Villager tobin) {
        // Any stage counts, including the 0 that start stores, so Tobin is reported as in the
        // scene from the start until done, reunionTick or a cancel removes the entry.
        return IN_SCENE.containsKey(tobin.getUUID());
    }

    // ------------------------------------------------------------------
    // Finding Tobin
    // ------------------------------------------------------------------

    /** A living Tobin within 32 blocks of Bram, or null. */
    static @Nullable Villager tobin(ServerLevel level, Villager bram) {
        // The search box is Bram's bounding box grown by 32 on every axis, so the reach is a cube
        // rather than a sphere; only living villagers carrying the friendlyenderman.tobin tag
        // match.
        List<Villager> found = level.getEntitiesOfClass(Villager.class,
                bram.getBoundingBox().inflate(32.0),
                v -> v.entityTags().contains("friendlyenderman.tobin") && v.isAlive());
        // With several matches the first in the returned list is used; an empty list gives null,
        // which every caller in this class checks.
        return found.isEmpty() ? null : found.getFirst();
    }

    private static void face(Mob who, Vec3 target) {
        // Yaw is the angle in the x/z plane in degrees, less 90 because Minecraft's yaw 0 faces
        // +z: a target straight along +z gives atan2(1, 0) = 90 degrees, so yaw 0; a target along
        // +x gives 0 degrees and yaw -90.
        double dx = target.x - who.getX();
        double dz = target.z - who.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        // Body and head get the same value, so the mob turns as a whole at once instead of only
        // rotating its head.
        who.setYRot(yaw);
        who.setYBodyRot(yaw);
        who.setYHeadRot(yaw);
    }

    // ------------------------------------------------------------------
    // The lines
    // ------------------------------------------------------------------

    // Missing sections and keys read as empty.
    private static JsonObject section(String name) {
        // Gson's getAsJsonObject returns null for an absent member, which becomes an empty object
        // here, so text() then yields an empty string and getAsJsonArray yields null.
        JsonObject json = BramStory.lines().getAsJsonObject(name);
        return json == null ? new JsonObject() : json;
    }

    private static String text(JsonObject json, String name) {
        // An absent key gives an empty string; a present key must hold a JSON primitive, or
        // getAsString throws.
        JsonElement element = json.get(name);
        return element == null ? "" : element.getAsString();
    }

    private static List<String> strings(@Nullable JsonArray array) {
        // A null array gives an empty list, so a missing key reaches pick as empty and is spoken
        // as an ellipsis.
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                out.add(element.getAsString());
            }
        }
        return out;
    }

    private static String pick(ServerLevel level, List<String> list) {
        // Uses the level's random source, so each call can choose a different line; a three-entry
        // list yields index 0, 1 or 2.
        return list.isEmpty() ? "..." : list.get(level.getRandom().nextInt(list.size()));
    }

    private static void sayBlock(NpcTalk.Talk talk, @Nullable JsonArray block) {
        // A missing block says nothing and lets the caller carry on with its next step.
        if (block == null) {
            return;
        }
        for (JsonElement element : block) {
            // Each entry is a two-element array of text and the delay passed to say, such as
            // [text, 20]; a shorter entry or a non-array element throws.
            JsonArray line = element.getAsJsonArray();
            talk.say(line.get(0).getAsString(), line.get(1).getAsInt());
        }
    }

    // ------------------------------------------------------------------
    // The reward
    // ------------------------------------------------------------------

    private static @Nullable String rewardOf(Villager bram, Player player) {
        // Tags have the form prefix, player UUID, colon, value, so one Bram can hold a separate
        // choice for every player; the trailing colon keeps the value apart from the UUID.
        String pre = REWARD + player.getUUID() + ":";
        for (String tag : bram.entityTags()) {
            if (tag.startsWith(pre)) {
                // The first tag for this player wins; setReward keeps only one, so there is at
                // most one to find.
                return tag.substring(pre.length());
            }
        }
        return null;
    }

    private static void setReward(Villager bram, Player player, String value) {
        String pre = REWARD + player.getUUID() + ":";
        // Removing the old tag first means a later choice replaces the earlier one instead of
        // adding a second tag for the same player.
        bram.entityTags().removeIf(tag -> tag.startsWith(pre));
        bram.addTag(pre + value);
    }

    /**
     * The fraction taken off Bram's trades for {@code player}, by the recorded reward choice.
     */
    public static double discount(Villager bram, Player player) {
        // No recorded choice gives 0, and an unknown value also falls to the default 0; of the
        // values this class writes, finish stores 1 (0.45) and decline stores D (0.60).
        String reward = rewardOf(bram, player);
        if (reward == null) {
            return 0.0;
        }
        return switch (reward) {
            case "1" -> 0.45;
            case "2" -> 0.30;
            case "3" -> 0.15;
            case "D" -> 0.60;
            default -> 0.0;
        };
    }

    /**
     * Lowers {@code bram}'s trade prices by the discount earned by {@code player}.
     */
    public static void applyDiscount(Villager bram, Player player) {
        // Any villager can be passed in, so it first confirms this is Bram; other villagers keep
        // their prices.
        if (!BramStory.isBram(bram)) {
            return;
        }
        double rate = discount(bram, player);
        // A zero rate, from a player with no choice on record, leaves the offers alone.
        if (rate <= 0.0) {
            return;
        }
        for (MerchantOffer offer : bram.getOffers()) {
            int base = offer.getBaseCostA().getCount();
            // The cut is the floor of the first cost's count times the rate, added as a negative
            // special price difference: a 10-item cost at 0.60 drops by 6, but a 1-item cost at
            // 0.45 drops by floor(0.45) = 0 and stays unchanged.
            offer.addToSpecialPriceDiff(-(int) Math.floor(base * rate));
        }
    }

    // ------------------------------------------------------------------
    // The scene
    // ------------------------------------------------------------------

    /** Starts the reunion if Tobin is near and a player is within 12 blocks of Bram. */
    static void tryStart(ServerLevel level, Villager bram) {
        // A conversation already under way with Bram blocks the start, so the reunion never
        // interrupts another talk.
        if (NpcTalk.talkingWith(bram)) {
            return;
        }
        Villager tobin = tobin(level, bram);
        if (tobin == null) {
            return;
        }
        ServerPlayer player = BramStory.owner(level, bram);
        // The recorded owner is used only while within 12 blocks; otherwise the nearest player
        // within 12 is taken, and if there is neither, the scene does not start.
        if (player == null || player.distanceTo(bram) > 12.0) {
            player = BramStory.nearest(level, bram, 12.0);
        }
        if (player == null) {
            return;
        }
        start(level, bram, tobin, player);
    }

    private static void start(ServerLevel level, Villager bram, Villager tobin, ServerPlayer player) {
        // State and owner are set before anything is queued; setOwner is what lets reunionTick's
        // owner lookup find this player at stage 2.
        BramStory.setState(bram, BramStory.REUNION);
        BramStory.setOwner(bram, player);

        // Both villagers stop walking so that pathing does not undo the facing set below.
        bram.getNavigation().stop();
        tobin.getNavigation().stop();
        BramStory.lookAt(tobin, null);
        // Stage 0 matches neither branch in reunionTick, so Tobin's gaze stays as set here until a
        // stage direction changes it.
        IN_SCENE.put(tobin.getUUID(), 0);

        // Tobin starts with his back to Bram.
        Vec3 away = tobin.position().add(tobin.position().subtract(bram.position()));
        // The target is Tobin's position mirrored away from Bram: with Bram at x 0 and Tobin at x
        // 2, away is x 4, so Tobin faces away from Bram.
        face(tobin, away);

        // The talk is opened under Bram's name, so plain say calls speak as Bram and sayAs is
        // needed for Tobin.
        NpcTalk.Talk talk = NpcTalk.start(player, bram, "Bram");

        // Each reunion entry is [speaker, text, delay]: tobin lines go to Tobin, do entries are
        // stage directions, and any other speaker is spoken as Bram. The reunion array must be
        // present.
        for (JsonElement element : BramStory.lines().getAsJsonArray("reunion")) {
            JsonArray line = element.getAsJsonArray();
            String who = line.get(0).getAsString();
            String body = line.get(1).getAsString();
            int after = line.get(2).getAsInt();
            switch (who) {
                case "tobin" -> talk.sayAs(tobin, TOBIN_NAME, body, after);
                case "do" -> {
                    // Stage directions: change where Tobin looks, then wait.
                    if (body.equals("player")) {
                        // Stage 2 makes reunionTick keep Tobin looking at the talk's owner.
                        talk.run(() -> IN_SCENE.put(tobin.getUUID(), 2));
                    }
                    if (body.equals("turn")) {
                        talk.run(() -> {
                            // Stage 1 makes reunionTick keep Tobin on Bram every tick; the
                            // immediate lookAt turns him now, together with a quiet, high-pitched
                            // anvil sound.
                            IN_SCENE.put(tobin.getUUID(), 1);
                            BramStory.lookAt(tobin, bram);
                            level.playSound(null, tobin.getX(), tobin.getY(), tobin.getZ(),
                                    SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.4F, 1.4F);
                        });
                    }
                    // The pause is taken for every do entry, including one whose body is neither
                    // player nor turn.
                    talk.pause(after);
                }
                default -> talk.say(body, after);
            }
        }

        // Tobin has an extra line when an Endy is near the player.
        boolean endrina = !level.getEntitiesOfClass(FEnderman.class, player.getBoundingBox().inflate(16.0),
                FEnderman::isEndy).isEmpty();
        // Any FEnderman within 16 blocks of the player on each axis that passes isEndy triggers
        // the extra line, held for 30 ticks.
        if (endrina) {
            talk.sayAs(tobin, TOBIN_NAME, text(BramStory.lines(), "reunion_endrina"), 30);
        }

        // The three flags record which of Tobin's questions have been asked; the same array is
        // passed through every reopened wheel, so answered questions stay marked.
        tobinWheel(level, talk, bram, tobin, 0, new boolean[3]);

        // The check uses the player captured here, so only that player's choice decides whether a
        // cancelled talk still counts as completed.
        talk.onCancel(() -> {
            // A reward already chosen still completes the scene.
            if (rewardOf(bram, player) != null) {
                done(level, bram);
            } else {
                // Without a choice the scene is undone: Tobin leaves the map and Bram returns to
                // HOME.
                IN_SCENE.remove(tobin.getUUID());
                BramStory.setState(bram, BramStory.HOME);
            }
        });
    }

    private static void tobinWheel(ServerLevel level, NpcTalk.Talk talk, Villager bram, Villager tobin,
                                    int mask, boolean[] asked) {
        // Labels are listed in the order UP, DOWN, LEFT, RIGHT, so the direction index given to
        // the callback also picks the label.
        JsonObject wheel = section("tobin_wheel");
        List<String> labels = List.of(text(wheel, "ask"), text(wheel, "kind"),
                text(wheel, "joke"), text(wheel, "cold"));
        // askWheel sets bit i for each direction whose question is already asked, and passes 1
        // here after all three, which marks the UP option.
        talk.wheel(labels, mask, dir -> {
            talk.you(labels.get(dir), 10);
            if (dir == UP) {
                askWheel(level, talk, bram, tobin, asked);
            } else {
                // Any choice other than UP ends Tobin's part: DOWN is kind, LEFT a joke and RIGHT
                // cold, each a random line from its list; after that Tobin is tagged as reunited
                // and Bram moves on to the reward.
                String list = dir == DOWN ? "tobin_kind" : dir == LEFT ? "tobin_joke" : "tobin_cold";
                talk.sayAs(tobin, TOBIN_NAME, pick(level, strings(BramStory.lines().getAsJsonArray(list))), 30);
                talk.run(() -> tobin.addTag("friendlyenderman.tobin_reunited"));
                sayBlock(talk, BramStory.lines().getAsJsonArray("handover_reward"));
                reward(level, talk, bram);
            }
        });
    }

    private static void askWheel(ServerLevel level, NpcTalk.Talk talk, Villager bram, Villager tobin, boolean[] asked) {
        // The tobin_questions array must hold at least three objects, each with a q text and an a
        // array of [text, delay] answers.
        JsonArray questions = BramStory.lines().getAsJsonArray("tobin_questions");
        String back = text(section("tobin_wheel"), "back");
        // slot maps wheel direction to question index: UP is question 0, DOWN is the back option
        // (-1), LEFT is question 1 and RIGHT is question 2.
        int[] slot = {0, -1, 1, 2};
        List<String> replies = new ArrayList<>();
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            replies.add(slot[i] < 0 ? back : questions.get(slot[i]).getAsJsonObject().get("q").getAsString());
            if (slot[i] >= 0 && asked[slot[i]]) {
                // A question already asked marks its direction: with asked = {true, false, true},
                // i = 0 sets bit 0 and i = 3 sets bit 3, so mask is 9.
                mask |= 1 << i;
            }
        }
        talk.wheel(replies, mask, dir -> {
            int q = slot[dir];
            if (q < 0) {
                talk.you(back, 10);
                // Going back reopens Tobin's wheel unmasked and keeps the asked flags.
                tobinWheel(level, talk, bram, tobin, 0, asked);
                return;
            }
            // Set before the check below so the question just answered counts toward all three.
            asked[q] = true;
            JsonObject question = questions.get(q).getAsJsonObject();
            talk.you(question.get("q").getAsString(), 10);
            for (JsonElement element : question.getAsJsonArray("a")) {
                JsonArray line = element.getAsJsonArray();
                talk.sayAs(tobin, TOBIN_NAME, line.get(0).getAsString(), line.get(1).getAsInt());
            }
            // After the third distinct question the player goes back to Tobin's wheel
            // automatically, with mask 1 because nothing is left to ask; otherwise the question
            // wheel reopens with the new flag marked.
            if (asked[0] && asked[1] && asked[2]) {
                talk.you(back, 10);
                tobinWheel(level, talk, bram, tobin, 1, asked);
            } else {
                askWheel(level, talk, bram, tobin, asked);
            }
        });
    }

    // ------------------------------------------------------------------
    // Bram settles up
    // ------------------------------------------------------------------

    private static void reward(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        // Bram turns to wherever the player stands when this step runs.
        talk.run(() -> face(bram, talk.player.position()));
        sayBlock(talk, BramStory.lines().getAsJsonArray("reward_open"));
        topWheel(level, talk, bram);
    }

    private static void topWheel(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        JsonObject wheel = section("reward_wheel");
        List<String> labels = List.of(text(wheel, "meal"), text(wheel, "decline"),
                text(wheel, "repairs"), text(wheel, "weapon"));
        // Every sub-wheel's back-out option, and every repair that finds nothing to do, returns
        // here, so the player can keep browsing until something is actually chosen.
        talk.wheel(labels, 0, dir -> {
            talk.you(labels.get(dir), 10);
            switch (dir) {
                case UP -> meal(level, talk, bram);
                case DOWN -> decline(level, talk, bram);
                case LEFT -> repairs(level, talk, bram);
                default -> weapon(level, talk, bram);
            }
        });
    }

    private static String think() {
        return text(section("reward_wheel"), "think");
    }

    /** A bread/beef/stew wheel that backs out to think. */
    private static void meal(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        // Each of bread, beef and stew needs at least two entries: the first is the label the
        // player speaks, the second is Bram's reply.
        JsonObject lines = section("meal");
        sayBlock(talk, lines.getAsJsonArray("open"));
        List<String> bread = strings(lines.getAsJsonArray("bread"));
        List<String> beef = strings(lines.getAsJsonArray("beef"));
        List<String> stew = strings(lines.getAsJsonArray("stew"));

        talk.wheel(List.of(bread.get(0), think(), beef.get(0), stew.get(0)), 0, dir -> {
            if (dir == DOWN) {
                talk.you(think(), 10);
                topWheel(level, talk, bram);
                return;
            }
            List<String> picked = dir == UP ? bread : dir == LEFT ? beef : stew;
            talk.you(picked.get(0), 10);
            // UP gives 8 bread, LEFT 4 cooked beef and RIGHT 3 rabbit stew; the stack is made now
            // and handed over when the run step executes.
            ItemStack food = dir == UP ? new ItemStack(Items.BREAD, 8)
                    : dir == LEFT ? new ItemStack(Items.COOKED_BEEF, 4)
                    : new ItemStack(Items.RABBIT_STEW, 3);
            talk.run(() -> give(level, talk.player, food));
            talk.say(picked.get(1), 20);
            finish(level, talk, bram);
        });
    }

    /** The maintenance wheel: armour, tools, or a book. */
    private static void repairs(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        JsonObject lines = section("repairs");
        sayBlock(talk, lines.getAsJsonArray("open"));
        talk.wheel(List.of(text(lines, "armour"), think(), text(lines, "tools"), text(lines, "book")), 0, dir -> {
            switch (dir) {
                case UP -> {
                    talk.you(text(lines, "armour"), 10);
                    armour(level, talk, bram, lines.getAsJsonObject("armour_lines"));
                }
                case DOWN -> {
                    talk.you(think(), 10);
                    topWheel(level, talk, bram);
                }
                case LEFT -> {
                    talk.you(text(lines, "tools"), 10);
                    tools(level, talk, bram, lines.getAsJsonObject("tool_lines"));
                }
                default -> {
                    talk.you(text(lines, "book"), 10);
                    // books reads its keys straight from the repairs section, while armour and
                    // tools get a nested object.
                    books(level, talk, bram, lines);
                }
            }
        });
    }

    /**
     * Checked in order against item-name prefixes, with golden for gold gear.
     */
    private static final String[] MATERIALS =
            {"leather", "chainmail", "iron", "golden", "diamond", "netherite"};

    private static String material(ItemStack stack) {
        // The item's registry path gives the material: iron_chestplate gives iron, and a path such
        // as turtle_helmet matches no prefix and gives other.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String name : MATERIALS) {
            if (path.startsWith(name + "_")) {
                return name;
            }
        }
        return "other";
    }

    private static void armour(ServerLevel level, NpcTalk.Talk talk, Villager bram, JsonObject lines) {
        Player player = talk.player;
        List<ItemStack> worn = new ArrayList<>();
        // Only the four armour slots are read, and the collected stacks are the ones worn, so
        // resetting their damage below repairs what the player has on.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack piece = player.getItemBySlot(slot);
            if (!piece.isEmpty()) {
                worn.add(piece);
            }
        }
        // Having nothing worn, or nothing damaged, returns to the top wheel without recording a
        // reward, so the player can choose again.
        if (worn.isEmpty()) {
            talk.say(text(lines, "none"), 20);
            topWheel(level, talk, bram);
            return;
        }
        if (worn.stream().noneMatch(ItemStack::isDamaged)) {
            talk.say(text(lines, "undamaged"), 20);
            topWheel(level, talk, bram);
            return;
        }
        String key;
        // Fewer than four pieces gives some, a full set of one listed material gives that
        // material's key, and anything else gives mixed; iron helmet, chestplate and leggings with
        // diamond boots yields mixed.
        if (worn.size() < 4) {
            key = "some";
        } else {
            String mat = material(worn.getFirst());
            key = !mat.equals("other") && worn.stream().allMatch(piece -> material(piece).equals(mat)) ? mat : "mixed";
        }
        talk.say(text(lines, key), 20);
        talk.run(() -> {
            for (ItemStack piece : worn) {
                // Every worn piece is reset, damaged or not; setting an undamaged one to 0 changes
                // nothing.
                piece.setDamageValue(0);
            }
            sparks(level, bram);
        });
        talk.pause(30);
        talk.say(text(lines, "done"), 20);
        finish(level, talk, bram);
    }

    private static void tools(ServerLevel level, NpcTalk.Talk talk, Villager bram, JsonObject lines) {
        List<ItemStack> hurt = new ArrayList<>();
        // Only inventory slots 0 to 8, the hotbar, are scanned.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = talk.player.getInventory().getItem(i);
            // Damaged hotbar items, skipping equippable ones.
            if (!stack.isEmpty() && stack.isDamageableItem() && stack.isDamaged()
                    && stack.get(DataComponents.EQUIPPABLE) == null) {
                hurt.add(stack);
            }
        }
        if (hurt.isEmpty()) {
            talk.say(text(lines, "undamaged"), 20);
            topWheel(level, talk, bram);
            return;
        }
        // One to three items gives the few line, four or more the many line.
        talk.say(text(lines, hurt.size() <= 3 ? "few" : "many"), 20);
        talk.run(() -> {
            for (ItemStack piece : hurt) {
                piece.setDamageValue(0);
            }
            sparks(level, bram);
        });
        talk.pause(30);
        talk.say(text(lines, "done"), 20);
        finish(level, talk, bram);
    }

    /** An enchanted book Bram may offer; three are picked at random each time. */
    private record Book(ResourceKey<Enchantment> key, int level, String name) {}

    /**
     * Each entry holds the enchantment key, the level written onto the book and the label shown on
     * the wheel.
     */
    private static final List<Book> BOOKS = List.of(
            new Book(Enchantments.MENDING, 1, "Mending"),
            new Book(Enchantments.SHARPNESS, 5, "Sharpness V"),
            new Book(Enchantments.PROTECTION, 4, "Protection IV"),
            new Book(Enchantments.EFFICIENCY, 5, "Efficiency V"),
            new Book(Enchantments.FORTUNE, 3, "Fortune III"),
            new Book(Enchantments.UNBREAKING, 3, "Unbreaking III"),
            new Book(Enchantments.POWER, 5, "Power V"),
            new Book(Enchantments.FEATHER_FALLING, 4, "Feather Falling IV"),
            new Book(Enchantments.LOOTING, 3, "Looting III"),
            new Book(Enchantments.SILK_TOUCH, 1, "Silk Touch"));

    private static void books(ServerLevel level, NpcTalk.Talk talk, Villager bram, JsonObject lines) {
        List<Book> all = new ArrayList<>(BOOKS);
        // A copy is shuffled with a Random seeded from the level's random, so the constant list
        // stays unchanged and each visit can offer a different three.
        Collections.shuffle(all, new Random(level.getRandom().nextLong()));
        // The first three of the shuffled ten become the offers: UP the first, LEFT the second and
        // RIGHT the third, with DOWN for none.
        List<Book> three = all.subList(0, 3);

        talk.say(text(lines, "book_open"), 10);
        talk.wheel(List.of(three.get(0).name(), text(lines, "book_none"), three.get(1).name(), three.get(2).name()), 0, dir -> {
            if (dir == DOWN) {
                talk.you(text(lines, "book_none"), 10);
                topWheel(level, talk, bram);
                return;
            }
            Book book = three.get(dir == UP ? 0 : dir == LEFT ? 1 : 2);
            talk.you(book.name(), 10);
            talk.run(() -> {
                // The enchantment is looked up in the level's registries when the step runs;
                // getOrThrow throws if the key is not registered.
                Holder.Reference<Enchantment> holder = level.registryAccess()
                        .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(book.key());
                // The book holds the single enchantment at the entry's level, such as Sharpness at
                // 5.
                give(level, talk.player, EnchantmentHelper.createBook(new EnchantmentInstance(holder, book.level())));
            });
            talk.say(text(lines, "book_done"), 20);
            finish(level, talk, bram);
        });
    }

    private static void weapon(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        JsonObject lines = section("weapon");
        sayBlock(talk, lines.getAsJsonArray("open"));
        // sword, axe and pick each need two entries, the label and Bram's reply; UP gives a
        // diamond sword, LEFT a diamond axe and RIGHT a diamond pickaxe.
        List<String> sword = strings(lines.getAsJsonArray("sword"));
        List<String> axe = strings(lines.getAsJsonArray("axe"));
        List<String> pickaxe = strings(lines.getAsJsonArray("pick"));

        talk.wheel(List.of(sword.get(0), think(), axe.get(0), pickaxe.get(0)), 0, dir -> {
            if (dir == DOWN) {
                talk.you(think(), 10);
                topWheel(level, talk, bram);
                return;
            }
            List<String> picked = dir == UP ? sword : dir == LEFT ? axe : pickaxe;
            ItemStack item = new ItemStack(dir == UP ? Items.DIAMOND_SWORD
                    : dir == LEFT ? Items.DIAMOND_AXE : Items.DIAMOND_PICKAXE);
            talk.you(picked.get(0), 10);
            talk.say(picked.get(1), 20);
            // Three rounds of sparks, then the item is handed over.
            talk.run(() -> sparks(level, bram));
            talk.pause(25);
            talk.run(() -> sparks(level, bram));
            talk.pause(25);
            talk.run(() -> {
                sparks(level, bram);
                give(level, talk.player, item);
            });
            // The done line follows the handover, then finish records the choice.
            talk.say(text(lines, "done"), 20);
            finish(level, talk, bram);
        });
    }

    /** Declining takes no item but records the "D" reward. */
    private static void decline(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        // Unlike finish there is no after_pick line, and the D value maps to the largest discount,
        // 0.60.
        sayBlock(talk, BramStory.lines().getAsJsonArray("decline"));
        talk.run(() -> setReward(bram, talk.player, "D"));
        talk.say(text(BramStory.lines(), "reward_end"), 20);
        talk.run(() -> done(level, bram));
    }

    private static void finish(ServerLevel level, NpcTalk.Talk talk, Villager bram) {
        // Every item, repair, book or weapon choice records the value 1, worth a 0.45 discount.
        talk.run(() -> setReward(bram, talk.player, "1"));
        List<String> after = strings(BramStory.lines().getAsJsonArray("after_pick"));
        // Only the first after_pick entry is used; an empty list gives an empty line held for 30
        // ticks.
        talk.say(after.isEmpty() ? "" : after.getFirst(), 30);
        talk.say(text(BramStory.lines(), "reward_end"), 20);
        talk.run(() -> done(level, bram));
    }

    private static void give(ServerLevel level, Player player, ItemStack stack) {
        // If the inventory does not accept the stack, it is dropped into the world at the player.
        if (!player.getInventory().add(stack)) {
            player.spawnAtLocation(level, stack);
        }
    }

    private static void sparks(ServerLevel level, Villager bram) {
        // The point is 0.8 blocks along Bram's look direction and 1 block up.
        Vec3 at = bram.position().add(bram.getLookAngle().scale(0.8)).add(0, 1, 0);
        // Four lava and six small flame particles spread by the given offsets, with an anvil sound
        // at the same spot.
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 4, 0.2, 0.1, 0.2, 0.0);
        level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z, 6, 0.25, 0.15, 0.25, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_USE, SoundSource.NEUTRAL, 0.6F, 1.0F);
    }

    // ------------------------------------------------------------------
    // After
    // ------------------------------------------------------------------

    private static void done(ServerLevel level, Villager bram) {
        // Reached from finish, from decline, or from a cancelled talk that already has a choice
        // recorded.
        BramStory.setState(bram, BramStory.DONE);

        // Tobin is searched for again because only Bram is passed in.
        Villager tobin = tobin(level, bram);
        if (tobin != null) {
            IN_SCENE.remove(tobin.getUUID());
        }

        // Raise Bram to level 5, adding the trades of every level on the way.
        int lvl = bram.getVillagerData().level();
        // A level 2 Bram passes through 3, 4 and 5 with a trade update at each; a level 5 Bram
        // skips the loop.
        for (int l = lvl + 1; l <= 5; l++) {
            // The level is set before each trade update, so the update sees the new level.
            bram.setVillagerData(bram.getVillagerData().withLevel(l));
            ((VillagerTradesInvoker) bram).friendlyenderman$updateTrades(level);
        }
        // XP is only ever raised: a Bram with 400 keeps 400, and one with 30 gets 250.
        bram.setVillagerXp(Math.max(MASTER_XP, bram.getVillagerXp()));
    }

    /**
     * Every tick of the reunion: ends it if the talk is over, otherwise keeps Tobin still and sets where both look.
     */
    static void reunionTick(ServerLevel level, Villager bram) {
        Villager tobin = tobin(level, bram);
        // Once the talk is gone, whether finished or cancelled, Tobin is released and Bram goes
        // back to HOME.
        if (!NpcTalk.talkingWith(bram)) {
            // The conversation ended; go back to waiting.
            if (tobin != null) {
                IN_SCENE.remove(tobin.getUUID());
            }
            BramStory.setState(bram, BramStory.HOME);
            return;
        }
        if (tobin != null) {
            // Bram is kept facing Tobin on every tick of the talk.
            BramStory.lookAt(bram, tobin);
            tobin.getNavigation().stop();
            // Horizontal motion is zeroed but vertical motion is kept, so Tobin stays in place yet
            // still falls or lands normally.
            tobin.setDeltaMovement(0, tobin.getDeltaMovement().y, 0);
            // Stage 0, or no entry, leaves Tobin's gaze alone; the null checks guard the unboxing.
            Integer stage = IN_SCENE.get(tobin.getUUID());
            if (stage != null && stage == 1) {
                BramStory.lookAt(tobin, bram);
            } else if (stage != null && stage == 2) {
                ServerPlayer player = BramStory.owner(level, bram);
                if (player != null) {
                    BramStory.lookAt(tobin, player);
                }
            }
        }
    }

    /**
     * After the scene Bram walks back to the forge when not talking, otherwise watches the nearest player.
     * He restocks every 12000 ticks.
     */
    static void doneTick(ServerLevel level, Villager bram) {
        // The forge spot may be null, in which case Bram only watches the nearest player.
        BlockPos spot = Oakhollow.forgeInside(level, 3, 5);
        if (spot != null && !NpcTalk.talkingWith(bram)
                && bram.distanceToSqr(Vec3.atBottomCenterOf(spot)) > 4.0) {
            // The path is reissued when the last one has finished or on every 40th game tick, so a
            // stalled path is retried without repathing on every tick.
            if (bram.getNavigation().isDone() || level.getGameTime() % 40 == 0) {
                bram.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.5);
            }
        } else {
            // Reached while talking, within 2 blocks of the spot, or with no spot; the
            // nearest-player lookup within 8 blocks may give null.
            BramStory.lookAt(bram, BramStory.nearest(level, bram, 8.0));
        }
        // The restock happens only when this runs on a game tick divisible by 12000, such as tick
        // 24000.
        if (level.getGameTime() % 12000L == 0L) {
            bram.restock();
        }
    }
}
