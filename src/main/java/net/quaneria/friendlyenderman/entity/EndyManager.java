package net.quaneria.friendlyenderman.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;

import org.jspecify.annotations.Nullable;

/**
 * Endrina across lives. This stores, in the overworld's saved data, what a ticking mob
 * doesn't get to carry: whether she has ever existed, is tied up at a pillager camp,
 * is out in the world, is gone, or is waiting to be brought back after dying.
 */
public final class EndyManager {

    /** How often the keeper checks on her from the overworld. */
    public static final int CHECK_EVERY_TICKS = 100;
    /** How long she stays gone before a camp may have her again. */
    public static final long RESPAWN_TICKS = 72000L;
    /** How close a player has to come to her captive body to have found her. */
    public static final double FOUND_RANGE = 8.0;

    // Where she is.
    private static final int NONE = 0;      // a world she's never been in
    /**
     * These numbers are what gets saved under "State", so renumbering them changes what existing
     * saves mean.
     */
    private static final int CAPTIVE = 1;   // tied up at a camp
    private static final int FREE = 2;      // a body alive out in the world
    private static final int GONE = 3;      // died, or vanished
    private static final int RETURNING = 4; // she died; she'll be back when her owner is next online

    private EndyManager() {}

    public static void register() {
        // Only the overworld's end-of-tick runs the keeper, every 100 game ticks, so other
        // dimensions never drive it.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            if (level.dimension() != Level.OVERWORLD) return;
            if (level.getGameTime() % CHECK_EVERY_TICKS != 0) return;
            tick(level);
        });
    }

    /** What the world still remembers about Endrina. */
    public static final class Data extends SavedData {
        /**
         * Every field is optional, so a save without one loads as NONE, no body, no outpost,
         * respawn at 0 and nothing remembered.
         */
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("State", NONE).forGetter(d -> d.state),
                UUIDUtil.CODEC.optionalFieldOf("Endy").forGetter(d -> Optional.ofNullable(d.endy)),
                BlockPos.CODEC.optionalFieldOf("LastOutpost").forGetter(d -> Optional.ofNullable(d.lastOutpost)),
                Codec.LONG.optionalFieldOf("RespawnAt", 0L).forGetter(d -> d.respawnAt),
                // Who she belongs to, how much she trusted them, and her saved body while she's returning.
                UUIDUtil.CODEC.optionalFieldOf("RememberedOwner").forGetter(d -> Optional.ofNullable(d.rememberedOwner)),
                Codec.INT.optionalFieldOf("RememberedTrust").forGetter(d -> Optional.ofNullable(d.rememberedTrust)),
                CompoundTag.CODEC.optionalFieldOf("Returning").forGetter(d -> Optional.ofNullable(d.returning))
        ).apply(i, (state, endy, lastOutpost, respawnAt, rememberedOwner, rememberedTrust, returning) ->
                new Data(state, endy, lastOutpost, respawnAt, rememberedOwner, rememberedTrust, returning)));

        static final SavedDataType<Data> TYPE =
                new SavedDataType<>(Identifier.fromNamespaceAndPath("friendlyenderman", "endy"), Data::new, CODEC, null);

        int state;
        @Nullable UUID endy;
        @Nullable BlockPos lastOutpost;
        long respawnAt;
        /** While she's gone: whose Endrina she is, and how much she trusted them. */
        @Nullable UUID rememberedOwner;
        @Nullable Integer rememberedTrust;
        /** Her own saved data from when she died, loaded back onto her when she's rebuilt. */
        @Nullable CompoundTag returning;

        /**
         * A fresh record means she has never been in this world.
         */
        Data() { this(NONE, Optional.empty(), Optional.empty(), 0, Optional.empty(), Optional.empty(), Optional.empty()); }

        Data(int state, Optional<UUID> endy, Optional<BlockPos> lastOutpost, long respawnAt,
             Optional<UUID> rememberedOwner, Optional<Integer> rememberedTrust,
             Optional<CompoundTag> returning) {
            this.state = state;
            this.endy = endy.orElse(null);
            this.lastOutpost = lastOutpost.orElse(null);
            this.respawnAt = respawnAt;
            this.rememberedOwner = rememberedOwner.orElse(null);
            this.rememberedTrust = rememberedTrust.orElse(null);
            this.returning = returning.orElse(null);
        }
    }

    /**
     * This always reads the overworld's storage, whatever level is passed in, so every dimension
     * reads and writes one shared record.
     */
    private static Data data(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(Data.TYPE);
    }

    /**
     * Endrina is gone. A camp may have her again after {@link #RESPAWN_TICKS}; her owner
     * and trust, if she had one, are remembered for whoever frees her next.
     *
     * @param rememberTrust her trust to hand back to her owner
     */
    public static void onEndyGone(ServerLevel level, FEnderman endy, @Nullable UUID owner, int rememberTrust) {
        Data d = data(level);
        // A null recorded body also passes, so any FEnderman can mark her gone when no body is
        // recorded.
        if (d.endy != null && !d.endy.equals(endy.getUUID())) return; // not hers to speak for
        d.state = GONE;
        d.endy = null;
        // Without an owner, any owner and trust remembered earlier are kept rather than cleared.
        if (owner != null) {
            d.rememberedOwner = owner;
            d.rememberedTrust = rememberTrust;
        }
        // This is set from the overworld clock, which wantsCamp and tick compare against.
        d.respawnAt = level.getServer().overworld().getOverworldClockTime() + RESPAWN_TICKS;
        d.setDirty();
    }

    /**
     * Endrina died, and her saved data is put away until her owner is online again
     * (see {@link #bringBack}).
     *
     * @param rememberTrust her trust at the moment of death
     */
    public static void onEndyDied(ServerLevel level, FEnderman endy, UUID owner, int rememberTrust, CompoundTag returning) {
        Data d = data(level);
        // respawnAt is left alone here because RETURNING never reads it.
        if (d.endy != null && !d.endy.equals(endy.getUUID())) return; // not hers to speak for
        d.state = RETURNING;
        d.endy = null;
        d.rememberedOwner = owner;
        d.rememberedTrust = rememberTrust;
        d.returning = returning;
        d.setDirty();
    }

    /**
     * Rebuilds her from the data saved at her death, next to her owner's bed or else at
     * the world spawn, once the owner is online and the spot is loaded. Without a
     * remembered owner or saved data she is simply gone.
     */
    private static void bringBack(ServerLevel overworld, Data d) {
        // respawnAt is not set on this path, so it keeps whatever value it already had.
        if (d.rememberedOwner == null || d.returning == null) { d.state = GONE; d.setDirty(); return; }
        ServerPlayer owner = overworld.getServer().getPlayerList().getPlayer(d.rememberedOwner);
        // The state stays RETURNING, so the next 100-tick check tries again.
        if (owner == null) return; // they're not here; try again later

        // She goes back where their bed is, not where everyone's spawn is.
        ServerLevel level = overworld;
        BlockPos at = null;
        var bed = owner.getRespawnConfig();
        if (bed != null) {
            ServerLevel bedLevel = overworld.getServer().getLevel(bed.respawnData().dimension());
            // A missing bed dimension falls through to the world spawn. So does a loaded bed with
            // no standable spot nearby, since at stays null.
            if (bedLevel != null && bedLevel.isLoaded(bed.respawnData().pos())) {
                level = bedLevel;
                at = standNear(level, bed.respawnData().pos());
            } else if (bedLevel != null) return; // the bed's chunk isn't loaded: next check
        }
        if (at == null) {
            // This reset is needed because level may already point at the bed's dimension.
            level = overworld;
            BlockPos spawn = overworld.getRespawnData().pos();
            if (!overworld.isLoaded(spawn)) return; // the world spawn isn't loaded: next check
            at = standNear(overworld, overworld.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn));
            // With no standable spot near the spawn, she goes straight onto the heightmap top.
            if (at == null) at = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        }

        // A failed create leaves everything as RETURNING for the next check.
        FEnderman endy = ModEntities.FENDERMAN.create(level, EntitySpawnReason.EVENT);
        if (endy == null) return;
        // The data is loaded before snapTo, so the position from her saved data is replaced. She
        // is turned to face the opposite way from her owner.
        endy.load(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), d.returning));
        endy.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, owner.getYRot() + 180.0F, 0.0F);
        // The saved data still carries her death; clear it before she's added.
        endy.clearDeath();
        level.addFreshEntity(endy);
        // This runs after addFreshEntity, and a missing trust becomes 0.
        endy.returnFromDeath(level, owner, d.rememberedTrust == null ? 0 : d.rememberedTrust);
        // Clearing the saved body and memory keeps a later check from rebuilding her a second
        // time.
        d.state = FREE;
        d.endy = endy.getUUID();
        d.rememberedOwner = null;
        d.rememberedTrust = null;
        d.returning = null;
        d.setDirty();

        FriendlyEnderman.LOGGER.info("Endrina came back at {} in {}", at, level.dimension().identifier());
    }

    /**
     * A spot she can stand on within four blocks of {@code near}: a solid floor and
     * three cells of air above it.
     */
    private static @Nullable BlockPos standNear(ServerLevel level, BlockPos near) {
        // The search goes through rings of growing Chebyshev radius 0 to 4, so the first hit is
        // among the nearest columns. That is at most 81 columns × 4 heights = 324 spots.
        for (int r = 0; r <= 4; r++)
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Cells inside the ring are skipped because they were already tried at a smaller
                // radius.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                // Feet heights run from one below near to two above it, lowest first. p is the
                // feet cell, with two more cells of air needed above it.
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos p = near.offset(dx, dy, dz);
                    if (level.getBlockState(p).isAir()
                            && level.getBlockState(p.above()).isAir()
                            && level.getBlockState(p.above(2)).isAir()
                            && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty())
                        return p;
                }
            }
        return null;
    }

    /** A body of her is out in the world. */
    public static void onEndySpawned(ServerLevel level, FEnderman endy) {
        // There is no check of the recorded body, so this overwrites whichever UUID was there.
        Data d = data(level);
        d.state = FREE;
        d.endy = endy.getUUID();
        d.setDirty();
    }

    /**
     * Hand back the trust she asked her owner to keep for her, if this was her owner
     * and no one else's. Clears it so it isn't handed out twice.
     */
    public static @Nullable Integer takeMemory(ServerLevel level, Player freer) {
        Data d = data(level);
        if (d.rememberedOwner == null || d.rememberedTrust == null) return null;
        // Anyone else who frees her gets nothing, and the memory stays for the owner.
        if (!d.rememberedOwner.equals(freer.getUUID())) return null;
        Integer trust = d.rememberedTrust;
        d.rememberedOwner = null;
        d.rememberedTrust = null;
        d.setDirty();
        return trust;
    }

    /** She's been spawned tied up at a camp. */
    public static void onEndyCaptiveSpawned(ServerLevel level, FEnderman endy) {
        Data d = data(level);
        d.state = CAPTIVE;
        d.endy = endy.getUUID();
        d.setDirty();
    }

    /** Someone let her go. */
    public static void onEndyFreed(ServerLevel level) {
        // The recorded body UUID is left as it was.
        Data d = data(level);
        d.state = FREE;
        d.setDirty();
    }

    private static void tick(ServerLevel level) {
        Data d = data(level);

        // Anyone who comes close to her while she's tied up has found her.
        if (d.state == CAPTIVE && d.endy != null
                && level.getEntity(d.endy) instanceof FEnderman endy && endy.isCaptive()) {
            // Her body is only found when it is loaded in the overworld. Every non-spectator
            // within 8 blocks is awarded on each check while she stays captive.
            for (ServerPlayer p : level.players()) {
                if (!p.isSpectator() && p.distanceTo(endy) <= FOUND_RANGE)
                    FEnderman.award(level, p, "found_her");
            }
        }

        // She died, and her owner may be back: reattach her to who she was.
        if (d.state == RETURNING) { bringBack(level, d); return; }
        // CAPTIVE and FREE end the check here and NONE does nothing, so only GONE reaches the
        // respawn clamp.
        if (d.state != CAPTIVE && d.state != FREE) {
            if (d.state != GONE) return;
            // Worked example: with now 100000 and respawnAt 200000, 100000 < 128000, so respawnAt
            // becomes 172000.
            long now = level.getOverworldClockTime();
            // A respawn time further off than a full wait (the clock went back, say) is
            // pulled in. Nobody should be waiting on a timer they can never see the end of.
            if (now < d.respawnAt - RESPAWN_TICKS) { d.respawnAt = now + RESPAWN_TICKS; d.setDirty(); }
            if (now < d.respawnAt) return;
        }
    }

    /** Whether she has never been in this world. */
    public static boolean firstTime(ServerLevel level) {
        return data(level).state == NONE;
    }

    /**
     * Should a pillager camp being generated show up with her?
     *
     * <p>Yes if she has never been in this world, or if she's gone and her respawn
     * time has passed.
     */
    public static boolean wantsCamp(ServerLevel level) {
        // This is not read-only: it may pull respawnAt in and mark the data dirty.
        Data d = data(level);
        if (d.state == NONE) return true;
        if (d.state != GONE) return false;
        long now = level.getOverworldClockTime();
        // A respawn time further off than a full wait is pulled in, so it never stretches past one.
        if (now < d.respawnAt - RESPAWN_TICKS) { d.respawnAt = now + RESPAWN_TICKS; d.setDirty(); }
        // Worked example: gone at clock 10000 gives respawnAt 82000, so this is true from 82000
        // on.
        return now >= d.respawnAt;
    }

    /** She's tied up at the pillager camp at {@code camp}. */
    public static void caughtAt(ServerLevel level, FEnderman endy, BlockPos camp) {
        // This is unconditional, like onEndyCaptiveSpawned, and it also records the camp position.
        Data d = data(level);
        d.state = CAPTIVE;
        d.endy = endy.getUUID();
        d.lastOutpost = camp;
        d.setDirty();
        FriendlyEnderman.LOGGER.info("Endrina is tied up at the pillager camp at {}", camp);
    }
}
