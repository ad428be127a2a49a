package net.quaneria.friendlyenderman.entity;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class EndyEvents {
    /** Item ids that count as a proper fish catch. */
    private static final Set<String> FISH_ITEMS;
    /** Item ids that count as a treasure catch. */
    private static final Set<String> FISH_TREASURE;
    /** Game tick of each player's last smithing table action. */
    private static final Map<UUID, Long> TAKING_FROM_SMITHING;
    /** Moon line keys, indexed by day % 8. */
    private static final String[] MOON;
    /** Biome id to situation key. */
    static final Map<String, String> BIOMES;

    /** Difficulty, weather and the clock. */
    private static void watchWorld(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        Difficulty difficulty = level.getDifficulty();
        // A negative value means no difficulty has been seen yet, so the first reading posts
        // nothing. Lowering the difficulty to anything other than peaceful is silent.
        if (s.lastDifficulty >= 0 && difficulty.getId() != s.lastDifficulty) {
            if (difficulty == Difficulty.PEACEFUL) post(owner, "difficulty_peaceful");
            else if (difficulty.getId() > s.lastDifficulty) post(owner, "difficulty_up");
        }
        s.lastDifficulty = difficulty.getId();
        // Leaving the overworld clears the weather and clock state, so a return neither reports
        // stale weather changes nor looks like a clock jump.
        if (level.dimension() != Level.OVERWORLD) {      // weather and the clock only count in the overworld
            s.weatherKnown = false;
            s.lastClock = -1;
            return;
        }
        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        BlockPos pos = owner.blockPosition();
        // the first transition from a known state counts; a reload does not
        if (s.weatherKnown && owner.level() == level) {
            Holder<Biome> biome = level.getBiome(pos);
            // Thunder is checked first, so a storm that starts together with rain gives only the
            // thunder line.
            if (thundering && !s.wasThundering) {
                // the first storm is also remembered
                post(owner, "thunder", 0, null, "mem_first_storm", 0);
            } else if (raining && !s.wasRaining && biome.value().hasPrecipitation()) {
                post(owner, biome.value().coldEnoughToSnow(pos, level.getSeaLevel()) ? "snow" : "rain_start");
            } else if (!raining && s.wasRaining && biome.value().hasPrecipitation()) {
                post(owner, "rain_stop");
            } else if (raining && s.wasRaining && biome.value().hasPrecipitation()) {
                // ongoing rain, with a long gap between lines
                post(owner, "rain_ongoing", 0, null, null, 3000);
            }
        }
        if (!s.snowSeen && raining && owner.level() == level && level.canSeeSky(owner.blockPosition().above())
                && level.getBiome(owner.blockPosition()).value().coldEnoughToSnow(owner.blockPosition(), level.getSeaLevel())) {
            s.snowSeen = true;
            post(owner, "first_snow");
        }
        s.wasRaining = raining;
        s.wasThundering = thundering;
        s.weatherKnown = true;

        long clock = level.getOverworldClockTime();
        long day = clock / 24000, timeOfDay = clock % 24000;
        // the clock normally moves 20 ticks between checks; a much larger change that is not
        // explained by sleeping or waking up means the time was changed
        boolean jumped = s.lastClock >= 0 && Math.abs(clock - s.lastClock - 20) > 600
                && s.sleepStartClock < 0 && level.getGameTime() - s.wokeAt > 100;
        if (jumped && owner.level() == level) {
            post(owner, timeOfDay < 12000 ? "time_jump_day" : "time_jump_night");
            // The day and time are stored here so the next check does not also post a dawn or
            // sunset for the jump.
            s.lastDay = day;        // the jump is not a dawn
            s.lastTimeOfDay = timeOfDay;
        }
        s.lastClock = clock;
        // The first observation only records the day. Transitions need a known previous value.
        if (s.lastDay >= 0 && owner.level() == level) {
            if (day != s.lastDay) {         // a new day
                if (!s.sleptTonight) {
                    // the night passed without sleep
                    int n = count(s, "no_sleep", 0, Long.MAX_VALUE);
                    // The n-th counted sleepless night picks variant n - 1, capped at 4.
                    post(owner, "no_sleep", Math.min(n - 1, 4), null, null, 0);
                } else post(owner, "sunrise");
                s.sleptTonight = false;
            } else if (s.lastTimeOfDay < 12000 && timeOfDay >= 12000) post(owner, "sunset");
            else if (s.lastTimeOfDay < 18000 && timeOfDay >= 18000 && !owner.isSleeping()) post(owner, "midnight");
            // the moon line, once per day, only when the owner looks at the moon under a clear sky
            if (timeOfDay >= 12500 && timeOfDay <= 23500 && lookingAtMoon(owner, timeOfDay)
                    && !level.isRaining() && level.canSeeSky(owner.blockPosition().above())
                    && s.moonSeenDay != day && near(endy, owner)) {
                s.moonSeenDay = day;
                // Day 10 picks MOON[2]. moonSeenDay limits this to one line per day.
                post(owner, MOON[(int) (day % 8)]);
            }
        }
        s.lastDay = day;
        s.lastTimeOfDay = timeOfDay;
    }

    public static void onUseEntity(ServerPlayer player, Entity target, ItemStack stack) {
        FEnderman endy = endyOf(player);
        if (endy == null || target instanceof FEnderman || target instanceof Player) return;
        // Only the path is compared, so an entity of any namespace with these names matches.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath();
        if (stack.is(Items.BUCKET) && (type.equals("cow") || type.equals("mooshroom") || type.equals("goat"))
                && !(target instanceof LivingEntity le && le.isBaby())) {
            post(player, "farm_milk", 3600);
        } else if (stack.is(Items.SHEARS) && target instanceof Shearable sh && sh.readyForShearing()) {
            post(player, "farm_shear", 3600);
        } else if (stack.is(Items.LEAD) && target instanceof Mob mob && !mob.isLeashed()) {
            post(player, "farm_lead", 3600);
        } else if (stack.is(Items.NAME_TAG) && stack.has(DataComponents.CUSTOM_NAME)
                && target instanceof LivingEntity) {
            post(player, "farm_name_tag", 0, stack.getHoverName().getString(), null, 0);
        }
    }

    /** Right-click on a block with an item. */
    public static void onUseBlock(ServerPlayer player, BlockState state, ItemStack stack) {
        if (endyOf(player) == null) return;
        // The composter line fires only for items the composter accepts.
        if (state.is(Blocks.COMPOSTER) && ComposterBlock.COMPOSTABLES.containsKey(stack.getItem())) {
            post(player, "farm_compost", 3600);
        } else if (stack.is(Items.BRUSH) && (state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL))) {
            post(player, "explore_brush", 3600);
        } else if (stack.is(Items.COMPASS) && state.is(Blocks.LODESTONE)) {
            post(player, "explore_lodestone", 3600);
        }
    }

    /** The vault line for the player. */
    public static void onVault(Player player, boolean ominous) {
        // Players that are not server players are ignored.
        if (!(player instanceof ServerPlayer sp) || endyOf(sp) == null) return;
        post(sp, ominous ? "explore_vault_ominous" : "explore_vault", 1200);
    }

    private static void onPickedUp(ServerPlayer player, Item item) {
        // Callers must make sure the player has an enderman, because endyOf is dereferenced
        // without a check.
        State s = endyOf(player).getEndyEvents();
        String id = BuiltInRegistries.ITEM.getKey(item).getPath();
        // an item picked up shortly after fishing counts as the catch
        if (player.level().getGameTime() - s.fishedAt <= 100) {
            // Moving the fishing time far back keeps a second pickup within the window from
            // counting as another catch.
            s.fishedAt = -1000;     // one catch — one line
            // A plain fish list match wins over treasure. Anything else counts as junk.
            post(player, FISH_ITEMS.contains(id) ? "fish"
                    : FISH_TREASURE.contains(id) ? "fish_treasure" : "fish_junk", 2400L);
        } else if (new ItemStack(item).is(ItemTags.DECORATED_POT_SHERDS)) {
            post(player, "explore_sherd", 0, new ItemStack(item).getHoverName().getString(), null, 1200);
        }
    }

    private static final Map<UUID, Long> JOINED;

    /** Notices when the owner takes a compass in hand. */
    private static void watchHeld(State s, ServerPlayer owner) {
        String held = BuiltInRegistries.ITEM.getKey(owner.getMainHandItem().getItem()).getPath();
        // The line fires only when the held item changes, so holding a compass does not repeat it.
        if (!held.equals(s.lastHeld)) {
            if (held.equals("compass")) post(owner, "explore_compass", 12000L);
            else if (held.equals("recovery_compass")) post(owner, "explore_recovery_compass", 12000L);
        }
        s.lastHeld = held;
    }

    /** Edges of the world: the nether roof, the end void, the build limit and bedrock. */
    private static void watchHeights(ServerLevel level, ServerPlayer owner) {
        // Only the owner in this level counts, and never while spectating.
        if (owner.level() != level || owner.isSpectator()) return;
        BlockPos pos = owner.blockPosition();
        long gap = 24000L;
        if (level.dimension() == Level.NETHER) {
            // here's the roof
            if (pos.getY() >= 128) post(owner, "height_nether_roof", gap);
        } else if (level.dimension() == Level.END) {
            if (owner.onGround() && pos.getY() > level.getMinY() + 10) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos ahead = pos.relative(d, 2);
                    // A motion-blocking height at the floor means the column two blocks ahead is
                    // empty down to the void.
                    if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, ahead.getX(), ahead.getZ()) <= level.getMinY()) {
                        post(owner, "height_end_void", gap);           // the edge is here
                        break;
                    }
                }
            }
        } else {
            // The top line fires within 3 blocks of the build limit. The bedrock line needs
            // bedrock underfoot within 6 blocks of the bottom.
            if (pos.getY() >= level.getMaxY() - 3) post(owner, "height_build_limit", gap);
            else if (pos.getY() <= level.getMinY() + 6 && level.getBlockState(pos.below())
                    .is(Blocks.BEDROCK)) post(owner, "height_bedrock", gap);
        }
    }

    /** Whether the player did a smithing table action in this very tick. */
    private static boolean isTakingFromSmithing(Player player) {
        Long at = TAKING_FROM_SMITHING.get(player.getUUID());
        // This matches only in the exact game tick the smithing action was recorded. Older entries
        // never match.
        return at != null && at == player.level().getGameTime();
    }

    /** The player used a workstation. */
    public static void onWorkstation(Player player, String kind, @Nullable String detail) {
        if (!(player instanceof ServerPlayer sp) || endyOf(sp) == null) return;
        // Any kind starting with "smith_" records the tick for isTakingFromSmithing.
        if (kind.startsWith("smith_")) TAKING_FROM_SMITHING.put(sp.getUUID(), sp.level().getGameTime());
        if (kind.equals("anvil_rename")) {
            post(sp, "work_anvil_rename", 0, detail, null, 0L);   // detail — the new name
        } else post(sp, "work_" + kind, 3600);
    }

    static boolean isFriend(State s, UUID id) {
        return s.said.containsKey("mp_friend:" + id);
    }

    static boolean isDisliked(State s, UUID id) {
        return s.said.containsKey("mp_dislike:" + id);
    }

    // Other players near Endy: friends, disliked players and strangers.
    // Greetings on entering the area come at most every 12000 ticks per player.
    private static void watchPeople(ServerLevel level, FEnderman endy, State s,
                                    ServerPlayer owner) {
        long now = level.getGameTime();
        boolean shy = false;
        Set<UUID> near = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            if (p == owner || p.isSpectator() || p.distanceTo(endy) > 16) continue;
            UUID id = p.getUUID();
            near.add(id);
            boolean friend = isFriend(s, id), disliked = isDisliked(s, id);
            // Any non-friend within 12 blocks makes the enderman shy, and that includes disliked
            // players.
            if (!friend && p.distanceTo(endy) <= 12) shy = true;
            String name = Pronouns.name(p);
            // entering the area, with a cooldown
            if (!s.peopleNear.contains(id)
                    && now - s.peopleGreeted.getOrDefault(id, -12000L) >= 12000L) {
                s.peopleGreeted.put(id, now);
                post(owner, disliked ? "mp_disliked_near"
                        : friend ? "mp_friend_near" : "mp_stranger_near", 0, name, null, 0);
            }
            // time spent near the owner turns a stranger into a friend
            if (!friend && !disliked && owner.level() == level && p.distanceTo(owner) <= 16
                    && s.said.merge("mp_time:" + id, 1L, Long::sum) >= 2400) {
                s.said.put("mp_friend:" + id, level.getOverworldClockTime());
                post(owner, "mp_new_friend", 0, name, null, 0);
            }
        }
        // The set is replaced only after the loop, so a greeting fires only when a player newly
        // enters the 16-block area.
        s.peopleNear.clear();
        s.peopleNear.addAll(near);
        endy.shyNearStranger = shy;
    }


    /** Another player hit the enderman: no longer a friend, now disliked. */
    public static void onStrangerHit(FEnderman endy, Player other) {
        State s = endy.getEndyEvents();
        // Time spent near the owner is cleared too, so the friendship count starts over.
        s.said.remove("mp_friend:" + other.getUUID());       // hit — not a friend
        s.said.remove("mp_time:" + other.getUUID());
        s.said.put("mp_dislike:" + other.getUUID(), endy.level().getGameTime());
    }


    public static void onOtherPet(FEnderman endy, ServerPlayer other) {
        if (!(endy.getOwnerPlayer() instanceof ServerPlayer owner)) return;
        State s = endy.getEndyEvents();
        String key = isDisliked(s, other.getUUID()) ? "mp_disliked_near"
                : isFriend(s, other.getUUID()) ? "mp_pet_friend" : "mp_pet_stranger";
        post(owner, key, 0, Pronouns.name(other), null, 600L);
    }

    /** Another player fed the enderman. */
    public static void onOtherFeed(FEnderman endy, ServerPlayer other) {
        if (!(endy.getOwnerPlayer() instanceof ServerPlayer owner)) return;
        post(owner, "mp_feed_other", 0, Pronouns.name(other), null, 400L);
    }

    /** Whether the enderman is still in its quiet period. */
    public static boolean justJoined(FEnderman endy) {
        return endy.level().getGameTime() < endy.getEndyEvents().quietUntil;
    }

    public static void onPlayerJoinOrLeave(MinecraftServer server, ServerPlayer who, boolean joined) {
    	if (joined) {
            JOINED.put(who.getUUID(), 0L);
            // Per-player story and sleep data is cleared when the player joins.
            EndyStories.forget(who.getUUID());
            Sleep.forget(who.getUUID());
        }
        
        // owners nearby whose enderman counts this player as a friend hear about the join or leave
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            if (owner == who) continue;
            FEnderman endy = endyOf(owner);
            // Only owners in the same level within 16 blocks of their enderman, and whose enderman
            // counts the player as a friend, hear this.
            if (endy == null || endy.level() != owner.level() || endy.distanceTo(owner) > 16
                    || !isFriend(endy.getEndyEvents(), who.getUUID())) continue;
            post(owner, joined ? "mp_friend_join" : "mp_friend_leave",
                    0, Pronouns.name(who), null, 1200);
        }
    }

    /** Whether the player looks roughly towards the moon. */
    static boolean lookingAtMoon(Player owner, long timeOfDay) {
        // direction of the moon for this time of day
        double d = timeOfDay / 24000.0 - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        double angle = (d * 2.0 + e) / 3.0 * 2.0 * Math.PI;
        // The moon moves only in the x-y plane, so the owner has to face along the x axis to see
        // it.
        Vec3 moon = new Vec3(Math.sin(angle), -Math.cos(angle), 0.0);
        if (moon.y < 0.05) return false;        // the moon is below the horizon
        // Both vectors have length 1, so a dot product above 0.94 means the view is within about
        // 20 degrees of the moon.
        return owner.getViewVector(1f).dot(moon) > 0.94;
    }

    /** Runs all the watchers on the owner. */
    private static void watchOwner(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        long now = level.getGameTime();

        watchFuel(owner, s);
        watchRunning(endy, s, owner);
        watchSpyglass(level, endy, s, owner);
        watchArmor(level, endy, s, owner);
        watchHeld(s, owner);
        watchPeople(level, endy, s, owner);

        // Heights, biomes, structures, home distance and the inventory are checked only every 100
        // ticks of the enderman.
        if (endy.tickCount % 100 == 0) watchHeights(level, owner);

        if (endy.tickCount % 100 == 0) {
            // a biome key of its own for vanilla biomes, otherwise from the biome table
            BlockPos pos = owner.blockPosition();
            String biome = level.getBiome(pos).unwrapKey().map(ResourceKey::identifier).map(Object::toString).orElse("");
            // "minecraft:" is 10 characters, so "minecraft:plains" becomes "biome_plains".
            String own = biome.startsWith("minecraft:") ? "biome_" + biome.substring(10) : "";
            // The biome's own key wins when Situations knows it. Otherwise the full id is looked
            // up in BIOMES, and "" means no line.
            String key = Situations.has(own) ? own : BIOMES.getOrDefault(biome, "");
            if (!key.isEmpty() && !key.equals(s.lastBiome) && seenLongAgo(s, key, now)) post(owner, key);
            // The key is stored even when empty, so coming back into a biome can post its line
            // again.
            s.lastBiome = key;
            String structure = structureAt(level, pos);
            if (structure.equals("pillager_camp")) {    // the camp Endy was freed from is not news
                BlockPos freed = endy.getFreedPos();
                // Camps within 96 blocks of where Endy was freed are treated as no structure at
                // all.
                if (freed != null && freed.closerThan(pos, 96)) structure = "";
            }
            if (!structure.isEmpty() && !structure.equals(s.lastStructure) && seenLongAgo(s, structure, now)) {
                String placeKey = structure;    // the very first camp gets its own line
                // The flag in said makes the first-camp line happen only once per state.
                if (placeKey.equals("pillager_camp") && !s.said.containsKey("flag:pillager_camp_first")) {
                    s.said.put("flag:pillager_camp_first", level.getOverworldClockTime());
                    placeKey = "pillager_camp_first";
                }
                post(owner, placeKey, 0, null, structure.equals("village") ? "mem_first_village" : null, 0);
                // Each newly announced structure lets the camp boat line fire again.
                s.campBoatSaid = false; // look for a boat again at the next camp
            }
            // a boat near a pillager camp
            if (structure.equals("pillager_camp") && !s.campBoatSaid
                    && !level.getEntitiesOfClass(VehicleEntity.class, owner.getBoundingBox().inflate(16),
                    v -> BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).getPath().endsWith("_boat")).isEmpty()) {
                s.campBoatSaid = true;
                post(owner, "pillager_camp_boat", 0, null, null, 0);
            }
            s.lastStructure = structure;
            // distance from home: the owner's overworld respawn point, otherwise the world spawn
            if (level.dimension() == Level.OVERWORLD) {
                // Home is the world spawn unless the owner's own respawn point is in the
                // overworld.
                BlockPos home = level.getRespawnData().pos();
                ServerPlayer.RespawnConfig respawn = owner.getRespawnConfig();
                if (respawn != null && respawn.respawnData().dimension() == Level.OVERWORLD)
                    home = respawn.respawnData().pos();
                double dx = pos.getX() - home.getX(), dz = pos.getZ() - home.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The step is whole thousands of blocks capped at 5. For example, 2600 blocks
                // gives step 2 and variant 1. A step is posted only when it rises, and it resets
                // only below 500 blocks.
                int step = (int) Math.min(5, dist / 1000);
                if (dist < 500) s.lostStep = 0;     // back near home
                else if (step > s.lostStep) {
                    s.lostStep = step;
                    post(owner, "lost_far", step - 1, null, null, 0);
                }
            }
            watchStats(s, owner);
            String nearby = blockFeatureNear(level, pos);
            if (!nearby.isEmpty() && seenLongAgo(s, nearby, now)) post(owner, nearby);

            // the inventory just became full
            boolean full = owner.getInventory().getFreeSlot() == -1;
            if (full && !s.wasFull) {
                int n = count(s, "full_inventory", now, 24000);
                post(owner, "full_inventory", Math.min(n - 1, 4), null, null, 0);
            }
            s.wasFull = full;
        }

        // game mode switch between creative and the rest
        boolean creative = owner.isCreative();
        // The first call only records the mode. Switching from creative to spectator also posts
        // the survival line.
        if (s.wasCreative != null && creative != s.wasCreative)
            post(owner, creative ? "gamemode_creative" : "gamemode_survival", 1L);
        s.wasCreative = creative;

        double upward = owner.getDeltaMovement().y;
        // A strong upward push while not gliding is blamed on sulfur up to 4 blocks below.
        if (upward > 0.8 && !owner.isFallFlying()
                && blockBelow(level, owner.blockPosition(), 4, "potent_sulfur")) {
            post(owner, "sulfur_geyser", 0, null, null, 600);
        } else if (upward > 0.3 && blockBelow(level, owner.blockPosition(), 2, "shelf_mushroom")) {
            post(owner, "shelf_mushroom", 0, null, null, 600);
        }
        boolean flying = owner.isFallFlying();
        // The elytra line fires only when gliding starts. The pumpkin line below fires only when
        // the pumpkin is put on.
        if (flying && !s.wasFlying) post(owner, "elytra", 6000);
        s.wasFlying = flying;

        boolean pumpkin = owner.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN);
        if (pumpkin && !s.wasPumpkin) post(owner, "wear_pumpkin", 6000);
        s.wasPumpkin = pumpkin;

        String ride = owner.getVehicle() == null ? "" : rideKey(owner.getVehicle());
        if (!ride.isEmpty() && !ride.equals(s.lastRide)) postAbout(owner, ride, owner.getVehicle(), 12000L);
        watchRide(level, s, owner, ride);
        s.lastRide = ride;

        watchCondition(level, s, owner, now);
        watchDanger(level, endy, s, owner, now);
    }

}
