package net.quaneria.friendlyenderman.entity;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Situations Endy comments on around her owner.
 */
public final class EndyEvents {

    /** A statistic milestone: the statistics summed up, the thresholds she comments on and the unit of the detail. */
    private record Milestone(String key, String[] stats, long[] steps, String unit) {}

    /** The statistic milestones she watches. */
    private static final Milestone[] MILESTONES;

    /** Custom statistics looked up so far; a null value marks one missing in this version. */
    private static final Map<String, net.minecraft.stats.Stat<net.minecraft.resources.Identifier>> CUSTOM_STATS;

    @Nullable
    private static net.minecraft.stats.Stat<net.minecraft.resources.Identifier> customStat(String id) {
        // Uses containsKey rather than a null check because a cached null marks a statistic
        // missing in this version; testing the value instead would repeat the registry lookup and
        // the warning on every call.
        if (!CUSTOM_STATS.containsKey(id)) {
            net.minecraft.stats.Stat<net.minecraft.resources.Identifier> stat =
                    net.minecraft.core.registries.BuiltInRegistries.CUSTOM_STAT
                            .get(net.minecraft.resources.Identifier.withDefaultNamespace(id))
                            .map(holder -> net.minecraft.stats.Stats.CUSTOM.get(holder.value()))
                            .orElse(null);
            // Missing in this version: warned about once, then skipped.
            if (stat == null) FriendlyEnderman.LOGGER
                    .warn("No statistic called minecraft:{} in this version: Endrina skips it", id);
            CUSTOM_STATS.put(id, stat);
        }
        return CUSTOM_STATS.get(id);
    }

    /** Kill keys that get a longer gap between their lines. */
    private static final Set<String> BOSSES;

    /** Comments on a smelted recipe. Where Endy has a line for the furnace type
     * ({@code smelt_by_<furnace>}), she says that a third of the time instead;
     * a recipe without a line of its own falls back to {@code smelt_any}. */
    public static void onSmelted(ServerPlayer player, String recipe, String furnace) {
        FEnderman endy = endyOf(player);
        if (endy == null) return;
        String key = smeltKey(recipe);
        String typed = "smelt_by_" + furnace;
        // The plain furnace never gets a furnace-type line. The other types do, one time in three,
        // and only where such a line exists.
        if (!furnace.equals("furnace") && Situations.has(typed) && player.getRandom().nextInt(3) == 0) key = typed;
        // Covers both a recipe smeltKey cannot map and a mapped key without lines.
        if (key == null || !Situations.has(key)) key = Situations.has("smelt_any") ? "smelt_any" : null;
        if (key != null) post(player, key, 0, null, null, 0);
    }

    /** Game time at which each player last took from a furnace. */
    private static final java.util.Map<java.util.UUID, Long> TAKING_FROM_FURNACE;

    /** Marks that the player takes from a furnace in this tick. */
    public static void takingFromFurnace(Player player) {
        TAKING_FROM_FURNACE.put(player.getUUID(), player.level().getGameTime());
    }

    private static boolean isTakingFromFurnace(Player player) {
        Long at = TAKING_FROM_FURNACE.get(player.getUUID());
        // True only within the same game tick as the last mark.
        return at != null && at == player.level().getGameTime();
    }

    /** Maps a furnace recipe id to Endy's situation key, or null when there is none. */
    @Nullable
    static String smeltKey(String recipe) {
        String r = recipe;
        // The trailing underscore matches only recipe ids that name an ingredient, e.g.
        // "iron_ingot_from_blasting_deepslate_iron_ore" gives "smelt_iron_ore". This must run
        // before the plain suffixes are stripped below, or that id would become
        // "iron_ingot_raw_iron".
        for (String how : new String[] { "_from_smelting_", "_from_blasting_" }) {
            int at = r.indexOf(how);
            if (at >= 0) {
                String in = r.substring(at + how.length()).replace("deepslate_", "");
                return "smelt_" + in; // keyed by the ingredient, deepslate ores as the plain ones
            }
        }
        // Strips a bare method suffix, e.g. "cooked_beef_from_smoking" becomes "cooked_beef",
        // which then gives "smelt_beef".
        r = r.replace("_from_smoking", "").replace("_from_campfire_cooking", "")
                .replace("_from_blasting", "").replace("_from_smelting", "");
        // nuggets come from smelting down gear
        if (r.endsWith("_nugget")) return "smelt_" + r.substring(0, r.length() - "_nugget".length()) + "_gear";
        if (r.endsWith("_glazed_terracotta")) return "smelt_glazed_terracotta";
        if (r.startsWith("cracked_")) return "smelt_cracked_bricks";
        if (r.startsWith("cooked_")) return "smelt_" + r.substring("cooked_".length());
        return switch (r) {
            case "baked_potato" -> "smelt_potato";
            case "dried_kelp" -> "smelt_kelp";
            case "netherite_scrap" -> "smelt_ancient_debris";
            case "quartz" -> "smelt_nether_quartz_ore";
            case "charcoal" -> "smelt_logs";
            case "leaf_litter" -> "smelt_leaves";
            case "green_dye" -> "smelt_cactus";
            case "lime_dye" -> "smelt_sea_pickle";
            case "sponge" -> "smelt_wet_sponge";
            case "popped_chorus_fruit" -> "smelt_chorus_fruit";
            case "stone" -> "smelt_cobblestone";
            case "smooth_stone" -> "smelt_stone";
            case "deepslate" -> "smelt_cobbled_deepslate";
            case "glass" -> "smelt_sand";
            case "smooth_sandstone" -> "smelt_sandstone";
            case "smooth_red_sandstone" -> "smelt_red_sandstone";
            case "terracotta" -> "smelt_clay";
            case "brick" -> "smelt_clay_ball";
            case "nether_brick" -> "smelt_netherrack";
            case "resin_brick" -> "smelt_resin_clump";
            case "smooth_basalt" -> "smelt_basalt";
            case "smooth_quartz" -> "smelt_quartz_block";
            default -> null;
        };
    }

    // =====================================================================
    //  ARMOR
    // =====================================================================

    /** The armor slots she watches; index i matches the per-slot arrays in watchArmor. */
    private static final EquipmentSlot[] ARMOR_SLOTS;

    /** The material of an armor piece ("gold" for golden ones), "turtle" or "elytra"; null for anything else. */
    @Nullable
    private static String armorMaterial(ItemStack stack) {
        if (stack.isEmpty()) return null;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (id.equals("turtle_helmet")) return "turtle";
        if (id.equals("elytra")) return "elytra";
        if (!id.endsWith("_helmet") && !id.endsWith("_chestplate") && !id.endsWith("_leggings")
                && !id.endsWith("_boots")) return null;
        // Keeps the text before the last underscore, e.g. "diamond_chestplate" gives "diamond".
        // Unlisted prefixes give null.
        String m = id.substring(0, id.lastIndexOf('_'));
        return switch (m) {
            case "leather", "copper", "chainmail", "iron", "diamond", "netherite" -> m;
            case "golden" -> "gold";
            default -> null;
        };
    }

    /** How good an armor material is, for upgrade and downgrade lines; 0 when unknown. */
    private static int armorRank(@Nullable String m) {
        if (m == null) return 0;
        return switch (m) {
            case "leather" -> 1;
            case "copper", "gold" -> 2;
            case "chainmail" -> 3;
            // Turtle ranks with iron and elytras rank 0, so a swap involving an elytra or between
            // equal ranks is neither an upgrade nor a downgrade.
            case "iron", "turtle" -> 4;
            case "diamond" -> 5;
            case "netherite" -> 6;
            default -> 0;
        };
    }

    /** The name of the dye color nearest to an RGB value. */
    private static String dyeName(int rgb) {
        DyeColor best = DyeColor.WHITE;
        long bestD = Long.MAX_VALUE;
        for (DyeColor c : DyeColor.values()) {
            int o = c.getTextureDiffuseColor();
            long dr = (o >> 16 & 0xff) - (rgb >> 16 & 0xff);
            long dg = (o >> 8 & 0xff) - (rgb >> 8 & 0xff);
            long db = (o & 0xff) - (rgb & 0xff);
            // Squared RGB distance, e.g. channel differences of 10, 0 and -20 give 100 + 0 + 400 =
            // 500. With a strict less-than, a tie keeps the earlier dye.
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        // Example: "light_blue" becomes "light blue".
        return best.getName().replace('_', ' ');
    }

    private static void watchArmor(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        String[] now = new String[4];
        String[] mats = new String[4];
        for (int i = 0; i < 4; i++) {
            ItemStack st = owner.getItemBySlot(ARMOR_SLOTS[i]);
            now[i] = st.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            mats[i] = armorMaterial(st);
        }
        String[] before = s.lastArmor;
        s.lastArmor = now;
        // the first look only takes the snapshot; nothing is said in creative
        if (before == null || owner.isCreative()) return;
        long t = level.getGameTime();
        int pieces = 0;
        int piecesBefore = 0;
        for (int i = 0; i < 4; i++) {
            // Counts worn armor without elytras, so turtle helmets count. piecesBefore counts any
            // item that was in a slot, elytras included.
            if (mats[i] != null && !"elytra".equals(mats[i])) pieces++;
            if (!before[i].isEmpty()) piecesBefore++;
        }
        // Fires only when all four slots are now empty and at least two held something before.
        if (pieces == 0 && piecesBefore >= 2 && now[0].isEmpty() && now[1].isEmpty() && now[2].isEmpty()
                && now[3].isEmpty()) {
            post(owner, "armor_off_all", 0, null, null, 600);
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Removals and non-armor items are skipped because their material is null.
            if (now[i].equals(before[i]) || mats[i] == null) continue;
            ItemStack st = owner.getItemBySlot(ARMOR_SLOTS[i]);
            Long seen = s.armorSeen.get(now[i]);
            // the same item put on again within 12000 ticks is not commented on
            if (seen != null && t - seen < 12000 && t >= seen) continue;
            // Recorded even when the line picked below is a set, upgrade or trim line and not the
            // plain one.
            s.armorSeen.put(now[i], t);
            String detail = null;
            String mat = mats[i];
            // The pieces == 4 test comes first so that every mats entry is non-null and no elytra
            // is counted before equals is called on it.
            boolean full = pieces == 4 && mats[0].equals(mats[1]) && mats[1].equals(mats[2])
                    && mats[2].equals(mats[3]);
            // The previous material is found again from the stored item id. A fresh stack is
            // enough because armorMaterial reads only the item.
            String prev = before[i].isEmpty() ? null
                    : armorMaterial(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(before[i]))));
            String key;
            if (mat.equals("elytra")) {
                key = "armor_elytra";
            } else if (full) {
                key = "armor_full_" + mat;
            } else if (pieces == 4) {
                key = "armor_mixed";
            } else if (prev != null && !prev.equals("elytra") && armorRank(mat) > armorRank(prev)) {
                key = "armor_upgrade";
            } else if (prev != null && !prev.equals("elytra") && armorRank(mat) < armorRank(prev)) {
                key = "armor_downgrade";
            } else if (st.get(DataComponents.TRIM) != null && endy.getRandom().nextBoolean()) {
                key = "armor_trim";
                ArmorTrim trim = st.get(DataComponents.TRIM);
                detail = trim.pattern().unwrapKey()
                        .map(k -> k.identifier().getPath().replace('_', ' ')).orElse("new");
            } else if (mat.equals("leather") && st.get(DataComponents.DYED_COLOR) != null
                    && endy.getRandom().nextBoolean()) {
                key = "armor_dyed";
                detail = dyeName(st.get(DataComponents.DYED_COLOR).rgb());
            } else if (st.isEnchanted() && endy.getRandom().nextInt(3) == 0) {
                key = "armor_enchanted";
            } else {
                key = "armor_on_" + mat;
            }
            // Any key without lines falls back to armor_on_<material>, whether or not that key has
            // lines of its own.
            if (!Situations.has(key)) key = "armor_on_" + mat;
            post(owner, key, 0, detail, null, 600);
            // Only the first changed slot, in ARMOR_SLOTS order, is commented on in each check.
            return;
        }
    }

    // =====================================================================
    //  SPYGLASS
    // =====================================================================

    /** After two seconds of scoping she comments on what her owner looks at: a mob, the sun or moon, or anything. */
    private static void watchSpyglass(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        // While the owner scopes at her, the counter neither grows nor resets.
        if (owner.isScoping() && !s.scopedOnHer) {
            // Fires only when the count reaches exactly 2, so once per scoping session. If she is
            // more than 16 blocks away at that moment, nothing is said for that session.
            if (++s.scopeSeconds == 2 && owner.distanceTo(endy) <= 16.0F) {
                Vec3 eye = owner.getEyePosition();
                Vec3 end = eye.add(owner.getViewVector(1.0F).scale(128.0));
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, owner, eye, end,
                        owner.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                        e -> e instanceof LivingEntity && e != endy && e.isAlive(), 0.3F);
                String key;
                if (hit != null) {
                    key = "spyglass_mob";
                } else if (owner.getXRot() < -35.0F && level.dimension() == Level.OVERWORLD
                        && level.canSeeSky(owner.blockPosition().above())) {
                    key = level.isDarkOutside() ? "spyglass_moon" : "spyglass_sun";
                } else {
                    key = "spyglass_use";
                }
                post(owner, key, 0, null, null, 1200);
            }
            return;
        }
        if (!owner.isScoping()) s.scopeSeconds = 0;
    }

    // =====================================================================
    //  RUNNING
    // =====================================================================

    /** Counts a sprint streak; each stage is said once per streak, and four checks without sprinting end it. */
    private static void watchRunning(FEnderman endy, State s, ServerPlayer owner) {
        Vec3 pos = owner.position();
        // Only horizontal distance counts. The first call has no previous position and counts 0.
        double moved = s.lastOwnerPos == null ? 0
                : Math.sqrt(Math.pow(pos.x - s.lastOwnerPos.x, 2) + Math.pow(pos.z - s.lastOwnerPos.z, 2));
        s.lastOwnerPos = pos;
        // a jump of 40 blocks or more is a teleport, not running
        if (owner.isSprinting() && !owner.isPassenger() && !owner.isFallFlying() && moved < 40) {
            s.sprintChecks++;
            s.notSprinting = 0;
            s.sprintDistance += moved;
        } else if (++s.notSprinting >= 4) {
            s.sprintChecks = 0;
            s.sprintJumps = 0;
            s.sprintDistance = 0;
            s.saidFar = false;
            s.saidJumps = false;
            s.saidSprint = false;
            return;
        }
        // Counting goes on in every mode, but lines come only while following. Their flags stay
        // unset, so a line can still come later in the same streak.
        if (endy.getMode() != FEnderman.Mode.FOLLOW) return;
        // At most one line per check, in the order distance, jumps, sprint.
        if (!s.saidFar && s.sprintDistance >= 300) {
            s.saidFar = true;
            post(owner, "run_far", 0, null, null, 2400);
        } else if (!s.saidJumps && s.sprintJumps >= 5) {
            s.saidJumps = true;
            post(owner, "run_sprint_jump", 0, null, null, 2400);
        } else if (!s.saidSprint && s.sprintChecks >= 4) {
            s.saidSprint = true;
            post(owner, "run_sprint", 0, null, null, 2400);
        }
    }

    // =====================================================================
    //  CATCHING UP
    // =====================================================================

    /** The catch-up counts she announces. */
    private static final long[] CATCH_UP_COUNTS;

    /** She caught up with her owner: counts it, announces the listed counts, otherwise sometimes comments. */
    public static void onCatchUp(FEnderman endy, Player owner) {
        State s = endy.getEndyEvents();
        // merge starts the count at 1 and returns the new total.
        long n = s.said.merge("count:catch_up", 1L, Long::sum);
        for (long c : CATCH_UP_COUNTS) {
            if (n != c) continue;
            // Example: a count of 1000 picks catch_up_count_big with the detail "1,000".
            // Locale.ROOT keeps the comma grouping the same on every server.
            String key = c == 999 || c == 9999 || c == 99999 ? "catch_up_count_almost"
                    : c == 1000 || c == 10000 || c == 100000 ? "catch_up_count_big"
                    : c == 10 ? "catch_up_count_first" : "catch_up_count";
            post(owner, Situations.has(key) ? key : "catch_up_count", 0,
                    String.format(Locale.ROOT, "%,d", c), null, 1);
            return;
        }
        // Riding anything other than an FEnderman.
        if (owner.isPassenger() && owner.getVehicle() != null && !(owner.getVehicle() instanceof FEnderman)) {
            post(owner, "ride_catch_up", 0, null, null, 1800);
        } else if (endy.getRandom().nextInt(3) == 0) {
            post(owner, "catch_up", 0, null, null, 1800);
        }
    }

    // =====================================================================
    //  STATISTICS
    // =====================================================================

    private static void watchStats(State s, ServerPlayer owner) {
        for (Milestone m : MILESTONES) {
            // Sum of the milestone's statistics; ones missing in this version are skipped.
            long v = 0;
            for (String stat : m.stats()) {
                net.minecraft.stats.Stat<net.minecraft.resources.Identifier> counted = customStat(stat);
                if (counted != null) v += owner.getStats().getValue(counted);
            }
            // put returns the previous reading, which is null on the first call. A drop is still
            // stored, so a threshold crossed again after a drop is announced again.
            Long before = s.statSeen.put(m.key(), v);
            if (before == null || v <= before) continue; // the first reading is not commented on
            for (long step : m.steps()) {
                // Every threshold passed in one jump gets its own line.
                if (before < step && v >= step) {
                    post(owner, m.key(), 0, readable(step, m.unit()), null, 1);
                }
            }
        }
    }

    /** A statistic threshold as readable text, e.g. "10 km". */
    private static String readable(long raw, String unit) {
        return switch (unit) {
            // Integer division truncates. With 100,000 raw per km, 1,000,000 reads "10 km". An
            // hour is 72,000 ticks and a day 24,000 ticks. 200 raw reads "10 hearts". "days" stays
            // plural even for 1.
            case "km" -> raw / 100_000 + " km";
            case "hours" -> (raw / 72_000) + ((raw / 72_000) == 1 ? " hour" : " hours");
            case "days" -> (raw / 24_000) + " days";
            case "hearts" -> (raw / 20) + " hearts";
            default -> Long.toString(raw);
        };
    }

    // =====================================================================
    //  ZOMBIE AT THE DOOR
    // =====================================================================

    /** A mob at a door; a zombie banging on or breaking it is told to owners within 32 blocks. */
    public static void onZombieDoor(ServerLevel level, net.minecraft.world.entity.Mob mob,
                                     BlockPos door, boolean broken) {
        // Every mob is passed on here, before the zombie filter below.
        WildReactManager.zombieDoor(level, mob, door, broken);
        if (!(mob instanceof net.minecraft.world.entity.monster.zombie.Zombie)) return;
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(door);
        for (Player player : level.players()) {
            // Compares squared distances, 1024 for 32 blocks, so no square root is needed.
            if (player.distanceToSqr(at) > 32 * 32) continue;
            if (endyOf(player) == null) continue;
            postAt(player, broken ? "door_broken" : "door_bang", null, at, broken ? 400 : 600);
        }
    }

    // =====================================================================
    //  KILLS AND BREEDING
    // =====================================================================

    /** Her owner killed something other than her or a player. */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        FEnderman endy = endyOf(player);
        if (endy == null
                || victim == endy
                || victim instanceof Player) return;
        String mob;
        if (victim instanceof FEnderman other && other.isTame()) {
            // another tame one: nothing for an Endy, a line of its own for the rest
            mob = other.isEndy() ? null : "enderer_owned";
        } else {
            mob = EndyDialogue.keyFor(endy, victim);
        }
        if (mob == null) return;
        net.minecraft.world.phys.Vec3 at = victim.position()
                .add(0, victim.getBbHeight() * 0.5, 0);
        postAt(player, "kill_" + mob, null, at, BOSSES.contains(mob) ? 1200 : 0);
    }

    /** Her owner bred two animals; trader llamas count as llamas. */
    public static void onBred(ServerPlayer player, LivingEntity parent) {
        WildReactManager.bred(player, parent);
        if (endyOf(player) == null) return;
        String animal = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(parent.getType()).getPath();
        if (animal.equals("trader_llama")) animal = "llama";
        postAbout(player, "breed_" + animal, parent, 0);
    }

    // =====================================================================
    //  VILLAGE: DOORS, CHESTS, RAIDS, FOOD, HERO OF THE VILLAGE
    // =====================================================================

    public static boolean inVillage(ServerLevel level, BlockPos pos) {
        return level.structureManager()
                .getStructureWithPieceAt(pos, net.minecraft.tags.StructureTags.VILLAGE)
                .isValid();
    }

    /** Her owner opened a door in a village: during a raid, at night or in rain, or else. */
    public static void onVillageDoor(ServerPlayer player, BlockPos pos) {
        if (endyOf(player) == null
                || !(player.level() instanceof ServerLevel level)
                || !inVillage(level, pos)) return;
        // A raid takes precedence over rain or night.
        String key = level.getRaidAt(pos) != null ? "village_door_raid"
                : level.isRaining() || level.isDarkOutside() ? "village_door_shelter"
                : "village_door";
        post(player, key, 0, null, null, 2400);
    }

    /** Her owner opened a chest in a village; returns whether she commented. */
    public static boolean onVillageChest(ServerPlayer player, BlockPos pos) {
        if (endyOf(player) == null
                || !(player.level() instanceof ServerLevel level)
                || !inVillage(level, pos)) return false;
        post(player, level.getRaidAt(pos) != null ? "village_chest_raid" : "village_chest",
                0, null, null, 2400);
        return true;
    }

    /** Her owner took crops or hay in a village; returns whether she commented. */
    public static boolean onVillageFood(Player player, BlockPos pos, BlockState state) {
        if (endyOf(player) == null
                || !(player.level() instanceof ServerLevel level)
                || !(state.getBlock() instanceof net.minecraft.world.level.block.CropBlock
                    || state.is(net.minecraft.world.level.block.Blocks.HAY_BLOCK))
                || !inVillage(level, pos)) return false;
        // the Hero of the Village gets another line
        boolean hero = player.hasEffect(net.minecraft.world.effect.MobEffects.HERO_OF_THE_VILLAGE);
        post(player, hero ? "village_food_hero" : "village_food",
                0, null, null, 2400);
        return true;
    }

    /**
     * Her owner bumped into her, while sitting, ducking, or again within 800 ticks
     * of the last bump; keys without lines fall back to {@code bump}.
     */
    public static void onBumped(FEnderman endy, ServerPlayer owner, boolean ducking, boolean sitting) {
        State s = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // A stored time of 0 means no bump yet, so a bump at game time 0 never counts as the
        // earlier one. A stored time later than now does not count as recent either.
        boolean again = s.lastBumpAt > 0 && now - s.lastBumpAt < 800 && now >= s.lastBumpAt;
        s.lastBumpAt = now;
        // Sitting wins over ducking, and ducking wins over a repeated bump.
        String key = sitting ? "bump_sitting" : ducking ? "bump_ducking"
                : again ? "bump_again" : "bump";
        if (!Situations.has(key)) key = "bump";
        post(owner, key, 0, null, null, 400);
    }

    /** Her owner put food on a campfire; foods without a line of their own use {@code campfire_any}. */
    public static void onCampfire(ServerPlayer player, ItemStack food) {
        if (endyOf(player) == null) return;
        String key = "campfire_" + net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(food.getItem()).getPath();
        post(player, Situations.has(key) ? key : "campfire_any", 0, null, null, 0);
    }
}
