package net.quaneria.friendlyenderman.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.quaneria.friendlyenderman.entity.camp.CampManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Watches what happens around an Endy's owner (rides, raids, conditions, dangers, places)
 * and posts the matching lines.
 */
public final class EndyEvents {

    /** The live Endy of each owner, by the owner's UUID. */
    private static final Map<UUID, FEnderman> ACTIVE = new HashMap<>();

    /** Each entry: the line key posted when the effect is gained, and the mob effect id. */
    private static final String[][] EFFECTS;

    /** Entity type paths that watchDanger looks for around the owner. */
    private static final Set<String> BOSS_IDS;

    private static final ResourceKey<Structure> ABANDONED_CAMP;

    /**
     * Derives ride lines (jump, fast, far, long, mount hurt/died, dismount) from the owner's
     * current vehicle; a cushion or an unknown vehicle counts as not riding.
     */
    private static void watchRide(ServerLevel level, State s, ServerPlayer owner, String ride) {
        Entity vehicle = owner.getVehicle();
        if (vehicle == null || ride.isEmpty() || ride.equals("sit_cushion")) {
            // Only a real ride ends with a line. The mount counts as died when it was living and
            // its entity is gone or dead.
            if (s.lastVehicleId >= 0 && !s.lastRide.isEmpty() && !s.lastRide.equals("sit_cushion")) {
                Entity was = level.getEntity(s.lastVehicleId);
                boolean died = s.lastVehicleLiving && (was == null || !was.isAlive());
                post(owner, died ? "ride_mount_died" : "ride_off", 0, null, null, died ? 1L : 2400L);
            }
            s.lastVehicleId = -1;
            s.rideJumps = 0;
            s.rideFastSeconds = 0;
            s.rideSeconds = 0;
            s.rideDistance = 0;
            s.lastRidePos = null;
            s.saidRideJump = false;
            s.saidRideFast = false;
            s.saidRideFar = false;
            s.saidRideLong = false;
            return;
        }
        // A new vehicle restarts every counter. The health snapshot of 0 keeps the hurt check
        // quiet until one check has recorded the mount's health.
        if (vehicle.getId() != s.lastVehicleId) {
            s.lastVehicleId = vehicle.getId();
            s.lastVehicleLiving = vehicle instanceof LivingEntity;
            s.lastMountHealth = 0;
            s.rideJumps = 0;
            s.rideFastSeconds = 0;
            s.rideSeconds = 0;
            s.rideDistance = 0;
            s.lastRidePos = null;
            s.saidRideJump = false;
            s.saidRideFast = false;
            s.saidRideFar = false;
            s.saidRideLong = false;
        }
        Vec3 pos = vehicle.position();
        // Distance is horizontal only, so height changes are ignored: a move from (0, 64, 0) to
        // (6, 70, 8) counts as 10 blocks.
        double moved = s.lastRidePos == null ? 0
                : Math.sqrt(Math.pow(pos.x - s.lastRidePos.x, 2) + Math.pow(pos.z - s.lastRidePos.z, 2));
        s.lastRidePos = pos;
        // Big jumps (teleports, portals) are not counted as ridden distance.
        if (moved < 60.0) {
            s.rideDistance += moved;
            // Counts consecutive checks that moved at least 9 blocks, and any slower check
            // restarts the streak. A skipped jump of 60 or more blocks leaves the streak as it
            // was.
            s.rideFastSeconds = moved >= 9.0 ? s.rideFastSeconds + 1 : 0;
        }
        s.rideSeconds++;
        if (vehicle instanceof LivingEntity mount) {
            // No health snapshot yet on first boarding, so the first check cannot fire.
            if (s.lastMountHealth > 0 && mount.getHealth() < s.lastMountHealth - 0.5F
                    && mount.isAlive()) {
                post(owner, "ride_mount_hurt", 0, null, null, 600L);
            }
            s.lastMountHealth = mount.getHealth();
        }
        // At most one of these lines per check, each once per ride.
        if (!s.saidRideJump && s.rideJumps >= 3) {
            s.saidRideJump = true;
            post(owner, "ride_jump", 0, null, null, 2400L);
        } else if (!s.saidRideFast && s.rideFastSeconds >= 3 && vehicle instanceof LivingEntity) {
            s.saidRideFast = true;
            post(owner, "ride_fast", 0, null, null, 2400L);
        } else if (!s.saidRideFar && s.rideDistance >= 300.0) {
            s.saidRideFar = true;
            post(owner, "ride_far", 0, null, null, 2400L);
        } else if (!s.saidRideLong && s.rideSeconds >= 120) {
            s.saidRideLong = true;
            post(owner, "ride_long", 0, null, null, 2400L);
        }
    }

    /** Counts a jump made by the owner while riding. */
    public static void onRideJump(ServerPlayer player) {
        FEnderman endy = ACTIVE.get(player.getUUID());
        // The Endy must belong to this exact player object before the jump is counted.
        if (endy != null && endy.isAlive() && endy.getOwnerPlayer() == player) {
            endy.getEndyEvents().rideJumps++;
        }
    }

    /** Posts the first-time line once, then the regular line afterwards. */
    public static void onRideBehind(FEnderman endy, Player owner) {
        State s = endy.getEndyEvents();
        // Only the presence of the flag matters; the stored time is 0 outside a server level.
        if (s.said.containsKey("flag:ride_behind_first")) {
            post(owner, "ride_behind", 0, null, null, 6000L);
        } else {
            s.said.put("flag:ride_behind_first", endy.level() instanceof ServerLevel l
                    ? l.getOverworldClockTime() : 0L);
            post(owner, "ride_behind_first", 0, null, null, 1L);
        }
    }

    public static void onSaddle(ServerPlayer player) {
        post(player, "saddle_on", 0, null, null, 0L);
    }

    /** Maps a vehicle's entity type to its ride line key; {@code ""} when it has none. */
    private static String rideKey(Entity vehicle) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).getPath();
        // The suffix and substring checks run before the switch, so any "*_boat", "*_raft" or
        // "*minecart*" type maps here without a case of its own.
        if (id.endsWith("_boat") || id.endsWith("_raft")) return "ride_boat";
        if (id.contains("minecart")) return "ride_minecart";
        return switch (id) {
            case "horse", "skeleton_horse", "zombie_horse" -> "ride_horse";
            case "donkey", "mule" -> "ride_donkey";
            case "pig" -> "ride_pig";
            case "strider" -> "ride_strider";
            case "camel", "camel_husk" -> "ride_camel";
            case "llama", "trader_llama" -> "ride_llama";
            case "happy_ghast" -> "ride_happy_ghast";
            case "nautilus", "zombie_nautilus" -> "ride_nautilus";
            // watchRide treats this key, like "", as not riding.
            case "cushion" -> "sit_cushion";
            default -> "";
        };
    }

    /** Watches raids, levels, hunger, effects, hazards and idleness of the owner. */
    private static void watchCondition(ServerLevel level, State s, ServerPlayer owner, long now) {
        // — raids —
        Raid raid = level.getRaidAt(owner.blockPosition());
        if (raid != null) {
            // Raids are compared by identity. A new raid takes the waves already spawned as its
            // baseline, so those never post a line.
            if (raid != s.raid) {
                s.raid = raid;
                s.raidWaves = raid.getGroupsSpawned();
                s.raidDone = false;
            }
            int waves = raid.getGroupsSpawned();
            if (waves > s.raidWaves) {
                // The first wave is the raid itself; only later waves earn a line.
                if (waves > 1) post(owner, "raid_wave", 1L);
                s.raidWaves = waves;
            }
            // raidDone is only set once the raid is over, so this line can repeat until then,
            // spaced by the 1200 passed to post.
            if (!s.raidDone && raid.isLoss()) post(owner, "raid_lost", 0, null, null, 1200L);
            // The relief line comes a while after the raid ends.
            if (!s.raidDone && raid.isOver()) {
                s.raidDone = true;
                s.reliefRaidAt = now + 1200L;
            }
        }
        // This runs even when no raid is near the owner, so the relief line still comes after
        // walking away. -1 means nothing is pending.
        if (s.reliefRaidAt > 0 && now >= s.reliefRaidAt) {
            s.reliefRaidAt = -1L;
            post(owner, "relief_raid");
        }
        // — a level milestone every five levels —
        int xp = owner.experienceLevel;
        // The first check only records the level. Going from 9 to 11 posts "10", going from 3 to
        // 12 posts "10" once, and losing levels never posts.
        if (s.lastLevel >= 0 && xp >= 5 && xp / 5 > s.lastLevel / 5) {
            post(owner, "level_up", 0, String.valueOf(xp - xp % 5), null, 1L);
        }
        s.lastLevel = xp;
        // — hunger —
        boolean starving = owner.getFoodData().getFoodLevel() == 0;
        if (starving && !s.wasStarving) post(owner, "starving", 2400L);
        s.wasStarving = starving;
        // — effects: a line when one is gained, forgotten once it wears off —
        for (String[] e : EFFECTS) {
            boolean has = BuiltInRegistries.MOB_EFFECT
                    .get(Identifier.parse(e[1]))
                    .map(owner::hasEffect).orElse(false);
            // Set.add is true only on the first check with the effect, so each gain posts once. An
            // id missing from the registry counts as not having the effect.
            if (has && s.effects.add(e[0])) post(owner, e[0], 2400L);
            else if (!has) s.effects.remove(e[0]);
        }
        // While the owner is dead, the hazard and idle checks below are skipped, so the idle
        // snapshot is not updated either.
        if (!owner.isAlive()) {
            // Reset the hazard tracking so nothing fires after respawning.
            s.wasFrozen = false;
            s.wasDrowning = false;
            s.wasInLava = false;
            s.wasOnFire = false;
            s.wasLowHealth = false;
            return;
        }
        // — cold —
        boolean frozen = owner.isFullyFrozen();
        if (frozen && !s.wasFrozen) post(owner, "freezing", 1200L);
        else if (!frozen && s.wasFrozen) post(owner, "relief_cold");
        s.wasFrozen = frozen;
        // — low health, relieved once health is mostly back —
        if (owner.getHealth() <= 6.0F) s.wasLowHealth = true;
        else if (s.wasLowHealth && owner.getHealth() >= 14.0F) {
            s.wasLowHealth = false;
            post(owner, "relief_health");
        }
        // Burning while still in lava counts as being in lava, not as being on fire.
        boolean inLava = owner.isInLava();
        // Burning that starts in lava never sets wasOnFire, so leaving the lava posts only
        // relief_lava.
        boolean onFire = owner.isOnFire() && !inLava;
        if (s.wasInLava && !inLava) post(owner, "relief_lava");
        else if (s.wasOnFire && !owner.isOnFire()) post(owner, "relief_fire");
        s.wasInLava = inLava;
        s.wasOnFire = onFire;
        // — drowning, relieved once the air supply is full again —
        boolean drowning = owner.getAirSupply() <= 0;
        if (drowning) s.wasDrowning = true;
        else if (s.wasDrowning && owner.getAirSupply() >= owner.getMaxAirSupply()) {
            s.wasDrowning = false;
            post(owner, "relief_air");
        }
        // — idleness: no movement and no turning of the head —
        boolean moved = s.afkPos == null
                || owner.position().distanceToSqr(s.afkPos) > 0.01
                || Math.abs(owner.getYRot() - s.afkYaw) > 1.0F
                || Math.abs(owner.getXRot() - s.afkPitch) > 1.0F;
        if (moved) {
            s.afkPos = owner.position();
            s.afkYaw = owner.getYRot();
            s.afkPitch = owner.getXRot();
            s.afkSince = now;
            s.afkSaid = false;
        } else if (!s.afkSaid && now - s.afkSince >= 2400L) {
            post(owner, "afk", 1L);
            s.afkSaid = true;
        }
    }

    public static void onCreeperBoom(Player owner) {
        FEnderman endy = endyOf(owner);
        if (endy != null) {
            // The creeper relief check compares this game time with the now passed to watchDanger,
            // so both must come from the same clock.
            endy.getEndyEvents().lastCreeperBoom = endy.level().getGameTime();
            post(owner, "creeper_boom");
        }
    }

    /** Watches swelling creepers and bosses around the owner. */
    private static void watchDanger(ServerLevel level, FEnderman endy, State s, ServerPlayer owner, long now) {
        // Each creeper about to blow up at the owner counts once.
        boolean creeperNear = false;
        for (Creeper creeper : level.getEntitiesOfClass(Creeper.class,
                owner.getBoundingBox().inflate(8.0),
                c -> c.isAlive() && c.getSwellDir() > 0 && c.getTarget() == owner)) {
            creeperNear = true;
            if (s.creepersSeen.add(creeper.getUUID())) {
                int n = count(s, "creeper_close", now, 12000L);
                // The line variant is n - 1, capped at 4, so the sixth creeper or any later one
                // gets variant 4.
                post(owner, "creeper_close", Math.min(n - 1, 4), null, null, 0L);
            }
        }
        // No relief line right after an explosion.
        if (s.creeperNear && !creeperNear && owner.isAlive() && now - s.lastCreeperBoom > 60L) {
            post(owner, "relief_creeper");
        }
        s.creeperNear = creeperNear;
        // Keeps the set from growing without bound.
        if (s.creepersSeen.size() > 64) s.creepersSeen.clear();

        LivingEntity warden = null;
        LivingEntity wither = null;
        LivingEntity dragon = null;
        // The 64-block box is cut down per boss: wardens within 40 blocks, withers within 32,
        // dragons at any distance.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(64.0),
                e -> {
                    if (!e.isAlive()) return false;
                    String id = BuiltInRegistries.ENTITY_TYPE
                            .getKey(e.getType()).getPath();
                    return BOSS_IDS.contains(id);
                })) {
            String id = BuiltInRegistries.ENTITY_TYPE
                    .getKey(e.getType()).getPath();
            double d = e.distanceTo(owner);
            if (id.equals("warden") && d <= 40) {
                // The nearest warden wins.
                if (warden == null || d < warden.distanceTo(owner)) warden = e;
            } else if (id.equals("wither") && d <= 32) {
                // The last wither found wins, not the nearest.
                wither = e;
            } else if (id.equals("ender_dragon")) {
                dragon = e;
            }
        }
        // A warden 24 to 40 blocks away neither starts the warning nor ends it, so the warning
        // cannot flicker at the edge.
        if (warden != null && warden.distanceTo(owner) <= 24) {
            if (!s.wardenNear) {
                postAbout(owner, "warden_near", warden, 0L);
            }
            s.wardenNear = true;
        } else if (warden == null && s.wardenNear) {
            s.wardenNear = false;
            // The memory is recorded before the relief line is posted.
            witness(owner, "mem_warden_escape");
            post(owner, "relief_warden");
        }

        if (wither != null) postAbout(owner, "wither_fight", wither, 2400L);
        if (dragon != null && level.dimension() == Level.END) {
            postAbout(owner, "dragon_fight", dragon, 3600L);
        }
    }

    // — world features —

    /** True when a block whose id contains {@code name} lies at or up to {@code depth} blocks below {@code at}. */
    private static boolean blockBelow(ServerLevel level, BlockPos at, int depth, String name) {
        for (int dy = 0; dy <= depth; dy++) {
            // A substring match, so one name covers every block whose id contains it.
            if (BuiltInRegistries.BLOCK
                    .getKey(level.getBlockState(at.below(dy)).getBlock()).getPath().contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The block-built places found in a box around {@code at}: end gateway, end ship, monster
     * room, and in the overworld geode, fossil or desert well; {@code ""} when none is near.
     */
    private static String blockFeatureNear(ServerLevel level, BlockPos at) {
        int bones = 0, amethyst = 0, slabs = 0, water = 0;
        // The box holds 11 × 7 × 11 = 847 blocks. Gateway, end ship and monster room return at
        // once in any dimension; only the counted features need the overworld.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-5, -3, -5), at.offset(5, 3, 5))) {
            BlockState state = level.getBlockState(p);
            if (state.is(Blocks.END_GATEWAY)) return "end_gateway";
            if (state.is(Blocks.DRAGON_HEAD) || state.is(Blocks.DRAGON_WALL_HEAD)) return "end_ship";
            if (state.is(Blocks.BONE_BLOCK)) bones++;
            else if (state.is(Blocks.AMETHYST_BLOCK) || state.is(Blocks.BUDDING_AMETHYST)) amethyst++;
            else if (state.is(Blocks.SANDSTONE_SLAB)) slabs++;
            else if (state.is(Blocks.WATER)) water++;
            if (state.is(Blocks.SPAWNER)) {
                // A spawner with mossy cobblestone around it is a monster room.
                for (BlockPos q : BlockPos.betweenClosed(p.offset(-3, -1, -3), p.offset(3, 1, 3))) {
                    if (level.getBlockState(q).is(Blocks.MOSSY_COBBLESTONE)) return "monster_room";
                }
            }
        }
        if (level.dimension() != Level.OVERWORLD) return "";
        if (amethyst >= 8) return "geode";
        if (bones >= 8) return "fossil";
        // A desert well needs at least 4 sandstone slabs and between 1 and 4 water blocks.
        if (slabs >= 4 && water >= 1 && water <= 4) return "desert_well";
        return "";
    }

    /**
     * True when the place was never seen or last seen at least 24000 ticks ago (or the clock
     * went back); records it as seen now in that case.
     */
    private static boolean seenLongAgo(State s, String key, long now) {
        Long last = s.placeSeen.get(key);
        if (last == null || now - last >= 24000L || now < last) {
            s.placeSeen.put(key, now);
            return true;
        }
        return false;
    }

    /** The key of the structure at {@code pos}; {@code ""} when there is none. */
    static String structureAt(ServerLevel level, BlockPos pos) {
        // The first match wins, so a position inside both a village and another structure reports
        // "village".
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid()) return "village";
        if (is(level, pos, CampManager.CAMP)) return "pillager_camp";
        if (is(level, pos, BuiltinStructures.ANCIENT_CITY)) return "ancient_city";
        if (is(level, pos, BuiltinStructures.TRIAL_CHAMBERS)) return "trial_chambers";
        if (is(level, pos, BuiltinStructures.WOODLAND_MANSION)) return "mansion";
        if (is(level, pos, BuiltinStructures.STRONGHOLD)) return "stronghold";
        if (is(level, pos, BuiltinStructures.PILLAGER_OUTPOST)) return "outpost";
        if (is(level, pos, BuiltinStructures.JUNGLE_TEMPLE)) return "jungle_temple";
        if (is(level, pos, BuiltinStructures.DESERT_PYRAMID)) return "desert_pyramid";
        if (is(level, pos, BuiltinStructures.IGLOO)) return "igloo";
        if (is(level, pos, BuiltinStructures.SWAMP_HUT)) return "swamp_hut";
        if (is(level, pos, BuiltinStructures.OCEAN_MONUMENT)) return "ocean_monument";
        if (is(level, pos, BuiltinStructures.FORTRESS)) return "fortress";
        if (is(level, pos, BuiltinStructures.BASTION_REMNANT)) return "bastion";
        if (is(level, pos, BuiltinStructures.END_CITY)) return "end_city";
        if (is(level, pos, BuiltinStructures.TRAIL_RUINS)) return "trail_ruins";
        if (is(level, pos, ABANDONED_CAMP)) return "abandoned_camp";
        if (is(level, pos, BuiltinStructures.BURIED_TREASURE)) return "buried_treasure";
        if (is(level, pos, BuiltinStructures.NETHER_FOSSIL)) return "nether_fossil";
        // Tags cover families that have several variants of the structure.
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.MINESHAFT).isValid()) return "mineshaft";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.SHIPWRECK).isValid()) return "shipwreck";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.OCEAN_RUIN).isValid()) return "ocean_ruins";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.RUINED_PORTAL).isValid()) return "ruined_portal";
        return "";
    }

    private static boolean is(ServerLevel level, BlockPos pos, ResourceKey<Structure> key) {
        // Matches only the structure with exactly this key.
        return level.structureManager().getStructureWithPieceAt(pos, (Holder<Structure> h) -> h.is(key)).isValid();
    }
}
