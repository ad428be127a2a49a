package net.quaneria.friendlyenderman.entity.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.PortTags;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {

    private boolean sheltering;

    private static final EntityDataAccessor<Boolean> DATA_PETTED =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ANGRY_LOOK =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    @Nullable private UUID owner;
    public enum Mode { SIT("sit"), FOLLOW("follow"), WANDER("wander"), GUARD("guard");
        public final String key; Mode(String k){key=k;}
        /**
         * Unknown or null names fall back to SIT.
         */
        static Mode byName(String n){ for (Mode m: values()) if (m.key.equals(n)) return m; return SIT; }
    }
    private Mode mode = Mode.SIT;
    private int trust;
    @Nullable private UUID strangerHitter;
    private long strangerFightUntil;

    private int messageCooldown;
    /**
     * Starting 100 ticks back keeps the first pet and first click from reading as a repeat.
     */
    private long lastPetTime = -100L;
    private long lastModeClick = -100L;

    private int humTimer;
    private int petHold;
    /**
     * -1 never equals a real day, so the first day can always give trust.
     */
    private long petDay = -1;
    private int petTrustHold;
    private long giftDay = -1;
    private int giftHoldTicks;

    private long lastOwnerHitTime = -1000L;
    private int neglectTicks;

    private int hitCount;
    private long hitWindowEnd;
    private int angryLookTicks;
    private int giftFetchTicks;
    @Nullable private ItemStack fetchingGift;
    private boolean holdingGift;

    @Nullable private BlockPos guardPos;
    @Nullable private UUID defendAgainst;

    @Nullable private UUID kissPlayer;
    private long petStartAt;
    private boolean petLongSaid;

    // прощение серии боёв для хозяина
    private long fightForgiveStart = -1000;
    private int fightForgiven;

    private boolean chatStay;

    private enum Zone { HEAD, BODY, FEET }

    public enum Loss { ACCIDENT, NORMAL, BETRAYAL }


    public boolean isBeingPetted() { return isPettedPose(); }

    public boolean isPettedPose() { return entityData.get(DATA_PETTED) || testPose() == 3; }
    public boolean isAngryLook() { return entityData.get(DATA_ANGRY_LOOK) || testPose() == 8; }

    // ===== Ducking: what is two blocks above his feet, the spots ahead and the next path nodes.
    // duck_trees: leaves, logs and other tree/plant blocks overhead.
    // duck_cave: natural stone/ground overhead.
    // duck_low_ceiling: anything else solid overhead.
    @Nullable
    private String duckSituation() {
        List<BlockPos> spots = new ArrayList<>();
        BlockPos feet = blockPosition();
        Vec3 look = Vec3.directionFromRotation(0, getYRot());
        spots.add(feet);
        spots.add(BlockPos.containing(getX() + look.x, getY(), getZ() + look.z));
        spots.add(BlockPos.containing(getX() + look.x * 2, getY(), getZ() + look.z * 2));
        Path path = getNavigation().getPath();
        if (path != null && !path.isDone()) {
            // Looks from the node just passed up to three nodes ahead, clamped to the path's ends.
            int end = Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3);
            for (int i = Math.max(0, path.getNextNodeIndex() - 1); i < end; i++)
                spots.add(path.getNode(i).asBlockPos());
        }
        int trees = 0, cave = 0, building = 0;
        for (BlockPos spot : spots) {
            BlockState b = level().getBlockState(spot.above(2));
            // Blocks with no collision shape, such as grass or flowers, never make him duck.
            if (b.isAir() || b.getCollisionShape(level(), spot.above(2)).isEmpty()) continue;
            if (b.is(BlockTags.LEAVES) || b.is(BlockTags.LOGS) || b.is(net.minecraft.world.level.block.Blocks.VINE)
                    || b.is(net.minecraft.world.level.block.Blocks.MUSHROOM_STEM)
                    || b.is(net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM_BLOCK)
                    || b.is(net.minecraft.world.level.block.Blocks.RED_MUSHROOM_BLOCK)
                    || b.is(net.minecraft.world.level.block.Blocks.BAMBOO)
                    || b.is(BlockTags.WART_BLOCKS)
                    || b.is(net.minecraft.world.level.block.Blocks.SHROOMLIGHT)
                    || b.is(net.minecraft.world.level.block.Blocks.AZALEA)
                    || b.is(net.minecraft.world.level.block.Blocks.FLOWERING_AZALEA)
                    || b.is(net.minecraft.world.level.block.Blocks.MANGROVE_ROOTS)
            ) trees++;
            else if (naturalGround(b)) cave++;
            else building++; // slabs, doors, trapdoors, fences — human-made
        }
        if (trees + cave + building == 0) return null;
        // Ties favour trees, then cave, over low ceiling.
        if (trees >= cave && trees >= building) return "duck_trees";
        if (cave >= building) return "duck_cave";
        return "duck_low_ceiling";
    }

    // overworld + nether underground materials
    private static boolean naturalGround(BlockState b) {
        return b.is(BlockTags.BASE_STONE_OVERWORLD) || b.is(BlockTags.BASE_STONE_NETHER)
                || b.is(BlockTags.DIRT) || b.is(BlockTags.SAND)
                || PortTags.isOre(b) || b.is(BlockTags.TERRACOTTA) || b.is(BlockTags.ICE)
                || b.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || b.is(net.minecraft.world.level.block.Blocks.SUSPICIOUS_GRAVEL)
                || b.is(net.minecraft.world.level.block.Blocks.SANDSTONE)
                || b.is(net.minecraft.world.level.block.Blocks.RED_SANDSTONE)
                || b.is(net.minecraft.world.level.block.Blocks.END_STONE)
                || b.is(net.minecraft.world.level.block.Blocks.CLAY)
                || b.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)
                || b.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.CALCITE)
                || b.is(net.minecraft.world.level.block.Blocks.DRIPSTONE_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.POINTED_DRIPSTONE)
                || b.is(net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.BUDDING_AMETHYST)
                || b.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)
                || b.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.SOUL_SAND)
                || b.is(net.minecraft.world.level.block.Blocks.SOUL_SOIL)
                || b.is(net.minecraft.world.level.block.Blocks.SMOOTH_BASALT)
                || b.is(net.minecraft.world.level.block.Blocks.RAW_IRON_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.RAW_COPPER_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.SCULK)
                || b.is(net.minecraft.world.level.block.Blocks.COBWEB)
                || b.is(net.minecraft.world.level.block.Blocks.GLOW_LICHEN);
    }
    private boolean lowCeilingAt(BlockPos feet) {
        BlockPos ceiling = feet.above(2);
        return !level().getBlockState(ceiling).getCollisionShape(level(), ceiling).isEmpty();
    }
    private boolean canStandHere() {
        var bb = getDimensions(net.minecraft.world.entity.Pose.STANDING)
                .makeBoundingBox(position()).deflate(1.0E-7);
        return level().noCollision(this, bb);
    }

    // babies never guard; grown ones unlock wander and guard with trust
    public boolean isUnlocked(Mode m) {
        // Babies get SIT, FOLLOW and WANDER whatever the trust.
        if (isBabyEnderman()) return m != Mode.GUARD;
        return switch (m) {
            case SIT, FOLLOW -> true;
            case WANDER -> trust >= 25;
            case GUARD -> trust >= 50;
        };
    }

    private void setMode(Mode newMode) {
        mode = newMode;
        chatStay = false;
        // Stays sitting while sheltering even outside SIT mode.
        entityData.set(DATA_SITTING, newMode == Mode.SIT || sheltering);
        getNavigation().stop();
        if (newMode == Mode.GUARD) {
            // GUARD anchors at the block he stands on now and drops the current target.
            guardPos = blockPosition();
            setTarget(null);
        }
    }

    private void tell(Player player, Component message) {
        if (player instanceof ServerPlayer sp) {
            // The true flag sends the message to the action bar.
            sp.sendSystemMessage(message, true);
            messageCooldown = 40;
        }
    }
    public void refuseStranger(ServerPlayer player) {
        refuse();
        getLookControl().setLookAt(player);
        EndyEvents.onOtherFeed(this, player);
    }

    public boolean isPointedAtHead(Player player) {
        return pointedZone(player) == Zone.HEAD;
    }

    private void refuse() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY(0.9), getZ(), 6, 0.2, 0.2, 0.2, 0.01);
        }
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0F, 0.6F);
    }

    public int lookedAtPart(Player player) { return lookedAtPart(player, 6.0); }
    public int lookedAtPart(Player player, double reach) {
        // Returns 0 when crouching or not looked at within reach, else 3 head, 2 body, 1 feet. The
        // zone itself always uses a 6-block ray.
        if (getPose() == net.minecraft.world.entity.Pose.CROUCHING) return 0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        if (getBoundingBox().clip(eye, eye.add(look.scale(reach))).isEmpty()) return 0;
        var z = pointedZone(player);
        return z == Zone.HEAD ? 3 : z == Zone.FEET ? 1 : 2;
    }
    public void slapForStaring(ServerLevel level, Player player) {
        if (player.isCreative() || player.isSpectator()) return;
        // If farther than 4 blocks and not sitting he teleports first; if still out of range the
        // slap is skipped.
        if (distanceTo(player) > 4 && !isSittingPose()) {
            teleportToOwner(player);
            if (distanceTo(player) > 4) return;
        }
        getLookControl().setLookAt(player);
        player.hurtServer(level, damageSources().mobAttack(this), 1.0F);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0F, 1.8F);
        loseTrust(0.5F, Loss.NORMAL);
    }
    private float headZone() {
        return isSittingPose() ? 0.62F : 0.78F;
    }

    public void ownerClick(Player player) {
        // A held gift takes any click, whatever the zone. Setting lastModeClick keeps clicks in
        // the next 10 ticks from also changing mode.
        if (holdingGift && level() instanceof ServerLevel sl) {
            handOverGift(sl, player);
            lastModeClick = sl.getGameTime();
            return;
        }
        Zone zone = pointedZone(player);
        // Petting bypasses the click debounce so a held use can call pet every tick.
        if (zone == Zone.HEAD) { pet(player); return; }

        long now = level().getGameTime();
        // короткий антидребезг повторных кликов
        if (now - lastModeClick <= 10 || isLeaving()) return; // он ушёл — клик пустой
        lastModeClick = now;

        if (isResentful() || (isWary() && random.nextInt(4) == 0)) { refuse(); return; }

        Mode next;
        if (zone == Zone.FEET) {
            next = mode == Mode.SIT ? Mode.FOLLOW : Mode.SIT;
        } else {
            next = mode;
            // Cycling always ends because SIT is unlocked for every age and trust. Example: adult
            // at trust 30 in WANDER skips locked GUARD and lands on SIT.
            do { next = Mode.values()[(next.ordinal() + 1) % Mode.values().length]; }
            while (!isUnlocked(next));
        }
        // A distrustful one refuses to sit two times out of three.
        if (next == Mode.SIT && isDistrustful() && random.nextInt(3) != 0) { refuse(); return; }
        setMode(next);
        tell(player, Component.translatable("message.friendlyenderman." + mode.key));
        EndyEvents.bond(this, "mode_" + mode.key);
    }

    private Zone pointedZone(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(6.0));
        double y = getBoundingBox().clip(eye, end)
                .map(hit -> (hit.y - getY()) / getBbHeight())
                .orElse(0.5); // не попал в бокс — считаем середину
        float head = isSittingPose() ? 0.62F : 0.78F;
        float foot = isSittingPose() ? 0.3F : 0.5F;
        // y is the hit height as a fraction of the box height. Example: standing, a hit at 0.8 is
        // HEAD and one at 0.4 is FEET.
        if (y < foot) return Zone.FEET;
        if (y >= head) return Zone.HEAD;
        return Zone.BODY;
    }

    private void pet(Player player) {
        if (!(level() instanceof ServerLevel sl) || isLeaving()) return;
        if (isDistrustful()) {
            // backs away from the hand instead
            Vec3 away = position().subtract(player.position()).normalize().scale(2.0).add(position());
            getNavigation().moveTo(away.x, away.y, away.z, 1.0);
            return;
        }
        long now = sl.getGameTime();
        // Sets lastPetTime so a pet within 10 ticks continues the session.
        if (angryLookTicks > 0) {
            // the first pet only clears the angry look
            angryLookTicks = 0;
            entityData.set(DATA_ANGRY_LOOK, false);
            lastPetTime = now;
            return;
        }
        long gap = now - lastPetTime;
        if (gap > 10) {
            petStartAt = now;
            petLongSaid = false;
            EndyEvents.bond(this, "pet");
        } else if (!petLongSaid && now - petStartAt >= 200) {
            petLongSaid = true;
            EndyEvents.bond(this, "pet_long");
        }
        // A kiss can start only on a new session, at trust 75 or more, one time in four.
        if (gap > 10 && isEndy() && trust >= 75 && kissPlayer == null && random.nextInt(4) == 0) {
            startKiss(player);
        }
        // petted for too long without enough trust: a light slap
        if (isEndy() && trust < 75 && gap <= 10 && now - petStartAt >= 400 && !player.isCreative()
                && !player.isSpectator()) {
            getLookControl().setLookAt(player);
            player.hurtServer(sl, damageSources().mobAttack(this), 1.0F);
            playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0F, 1.8F);
            releaseExpression(Expression.SURPRISED);
            releaseExpression(Expression.PET_CALM);
            petStartAt = now;
            // Pushing lastPetTime 20 ticks back makes the next pet's gap exceed 10, so it opens a
            // fresh session instead of slapping again at once.
            lastPetTime = now - 20L;
            entityData.set(DATA_PETTED, false);
            if (player instanceof ServerPlayer sp) {
                EndyEvents.post(sp, "pet_too_long", 1L);
            }
            return;
        }
        if (isEndy() && kissPlayer == null) {
            holdExpression(trust >= 50 ? Expression.PET_CALM : Expression.SURPRISED);
        }
        // Gaps of up to 10 ticks count as one continuous pet and add to petHold; a longer gap
        // starts it over at 0. Every 60 held ticks gives hearts and 60 toward petTrustHold.
        petHold = gap <= 10 ? petHold + (int) gap : 0;
        lastPetTime = now;
        neglectTicks = 0;
        entityData.set(DATA_PETTED, true);
        getNavigation().stop();
        getLookControl().setLookAt(player);
        // Counts pet calls, not ticks: a quiet hum every 15 calls.
        if (--humTimer <= 0) {
            humTimer = 15;
            playSound(SoundEvents.ENDERMAN_AMBIENT, 0.3F, 0.5F);
        }
        if (petHold >= 60) {
            petHold = 0;
            hearts(sl, this, 2);
            petTrustHold += 60;
            // trust from petting at most once per day
            if (petTrustHold >= 200 && petDay != trustDay(sl)) {
                petDay = trustDay(sl);
                gainFixed(trust >= 75 ? 0.3F : 0.1F);
            }
        }
    }

    public boolean inFight(ServerLevel level, Player owner) {
        // In a fight if the owner hurt an Enemy within 100 ticks, he has a non-player target, or a
        // living Enemy within 16 blocks targets the owner or him.
        if (owner.getLastHurtMob() instanceof Enemy && owner.tickCount - owner.getLastHurtMobTimestamp() <= 100) return true;
        if (getTarget() != null && !(getTarget() instanceof Player)) return true;
        return !level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(16.0),
                m -> m.isAlive() && m instanceof Enemy && (m.getTarget() == owner || m.getTarget() == this))
                .isEmpty();
    }

    // a stray hit during a fight counts as an accident, at most twice per 200 ticks
    private boolean isFightAccident(ServerLevel level, Player owner) {
        // A hit landing within a tick of the owner hurting another mob counts as an accident
        // without using up the forgiveness count.
        if (owner.getLastHurtMob() != null && owner.getLastHurtMob() != this
                && owner.tickCount - owner.getLastHurtMobTimestamp() <= 1) return true;
        if (!inFight(level, owner)) return false;
        long now = level.getGameTime();
        if (now - fightForgiveStart > 200) {
            fightForgiveStart = now;
            fightForgiven = 0;
        }
        // Up to two stray hits per 200-tick window are forgiven; the third in the same window
        // counts as a real hit.
        return ++fightForgiven <= 2;
    }

    private void ownerHit(ServerLevel level, Player owner) {
        long now = level.getGameTime();
        lastOwnerHitTime = now;
        // The 1200-tick window opens on the first hit after the previous one expired, not on every
        // hit.
        if (now >= hitWindowEnd) {
            hitCount = 0;
            hitWindowEnd = now + 1200L;
        }
        hitCount++;
        // from the 4th hit in the window he counts it as betrayal and hits back
        float loss = hitCount >= 4 ? 2.0F : 1.0F;
        boolean hitBack = hitCount >= 4 || isResentful();
        if (isEndy()) EndyEvents.onOwnerHit(this, owner);
        if (loss > 0.0F) loseTrust(loss, hitCount >= 4 ? Loss.BETRAYAL : Loss.NORMAL);
        if (hitBack && isAlive() && !isLeaving() && !isTooHurtToFight(this)) {
            owner.hurtServer(level, damageSources().mobAttack(this), 5.0F);
            playSound(SoundEvents.ENDERMAN_SCREAM, 1.5F, 1.0F);
            angryLookTicks = 60;
        }
    }

    private void hitByStranger(ServerLevel level, Player other) {
        EndyEvents.onStrangerHit(this, other);
        // Only the first hit from a player sets the 200-tick fight window; repeated hits from the
        // same player do not extend it.
        boolean firstHit = !other.getUUID().equals(strangerHitter) || strangerFightUntil == 0L;
        strangerHitter = other.getUUID();
        // He fights back only with trust 50 or more and the PVP game rule on.
        if (trust >= 50 && level.getGameRules().get(GameRules.PVP)) {
            if (firstHit) strangerFightUntil = level.getGameTime() + 200L;
            return;
        }
        // otherwise he does not fight back and returns to the owner
        strangerFightUntil = 0L;
        stopBeingAngry();
        super.setTarget(null);
        // Teleports back only when the owner is in this level and more than 3 blocks away.
        if (getOwnerPlayer() instanceof Player ownerPlayer
                && ownerPlayer.level() == level && ownerPlayer.distanceTo(this) > 3.0) {
            teleportToOwner(ownerPlayer);
        }
    }

    public void helpOwnerAttack(LivingEntity target) {
        if (!isTame() || isBabyEnderman() || mode == Mode.SIT || sheltering || isLeaving() || isTooHurtToFight(this)
                || !target.isAlive() || target == this) return;
        if (target instanceof Player player) {
            // Players are attacked only with PVP on and never in creative or spectator; clearing
            // strangerHitter keeps this from reading as a stranger fight.
            if (level() instanceof ServerLevel sl && sl.getGameRules().get(GameRules.PVP)
                    && !player.isCreative() && !player.isSpectator()) {
                strangerHitter = null;
                setTarget(player);
                setPersistentAngerTarget(EntityReference.of(player));
                startPersistentAngerTimer();
            }
            return;
        }
        // never creepers, endermen, armor stands or the owner's own pets
        if (!(target instanceof Creeper) && !(target instanceof EnderMan) && !(target instanceof ArmorStand)
                && (!(target instanceof OwnableEntity pet)
                || !owner.equals(pet.getOwnerReference() == null ? null : pet.getOwnerReference().getUUID()))) {
            setTarget(target);
        }
    }

    public void defendOwnerFrom(LivingEntity attacker) {
        if (isTame() && !isBabyEnderman() && attacker != this && !isLeaving()) {
            defendAgainst = attacker.getUUID();
            setTarget(attacker);
        }
    }

    // weighted ore pick; rarer ores and a pearl chance only at high trust
    private ItemStack pickGift() {
        // The 20% pearl roll comes before the ore roll, so at high trust ores share the remaining
        // 80%.
        if (trust >= 75 && random.nextFloat() < 0.2F) return new ItemStack(Items.ENDER_PEARL);
        Item[] ores = {Items.COAL_ORE, Items.COPPER_ORE, Items.IRON_ORE, Items.LAPIS_ORE, Items.REDSTONE_ORE,
                Items.GOLD_ORE, Items.DIAMOND_ORE, Items.EMERALD_ORE};
        int[] weights = {30, 25, 20, 8, 12, 6, 2, 1};
        // Below trust 75 only the first four ores can drop, total weight 83, so coal is 30/83. At
        // 75 or more all eight count, total 104, diamond 2/104 and emerald 1/104.
        int count = trust >= 75 ? ores.length : 4;
        int total = 0;
        for (int i = 0; i < count; i++) total += weights[i];
        int roll = random.nextInt(total);
        for (int i = 0; i < count; i++) {
            roll -= weights[i];
            if (roll < 0) return new ItemStack(ores[i]);
        }
        return new ItemStack(ores[0]);
    }

    public boolean isHoldingGift() { return holdingGift; }

    private void startGift(ServerLevel level) {
        fetchingGift = pickGift();
        // He stays invisible for 40 ticks while fetching.
        giftFetchTicks = 40;
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 40, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
        setInvisible(true);
        getNavigation().stop();
    }

    private void finishFetch(ServerLevel level, @Nullable Player ownerPlayer) {
        ItemStack gift = fetchingGift == null ? ItemStack.EMPTY : fetchingGift;
        fetchingGift = null;
        setInvisible(false);
        if (ownerPlayer != null) teleportToOwner(ownerPlayer);
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 40, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
        if (gift.isEmpty()) return;
        // blocks are carried until the owner takes them; other items are dropped at once
        if (gift.getItem() instanceof BlockItem blockItem && getCarriedBlock() == null) {
            setCarriedBlock(blockItem.getBlock().defaultBlockState());
            holdingGift = true;
        } else if (ownerPlayer != null) {
            dropGift(level, ownerPlayer, gift);
            awardCriterion(level, ownerPlayer, "gift_giver", "reached");
            awardCriterion(level, ownerPlayer, "pearl_of_wisdom", "reached");
            if (isEndy()) EndyEvents.remember(this, "mem_first_gift");
            EndyEvents.bond(this, "gift_given");
        }
    }

    private void handOverGift(ServerLevel level, Player ownerPlayer) {
        BlockState block = getCarriedBlock();
        // The flag and carried block are cleared before the null check so a stale holding state
        // always resets.
        holdingGift = false;
        setCarriedBlock(null);
        if (block == null) return;
        dropGift(level, ownerPlayer, new ItemStack(block.getBlock().asItem()));
        giftHoldTicks = 0;
        // Handing over gives trust at most once per trustDay.
        if (giftDay != trustDay(level)) {
            giftDay = trustDay(level);
            gainFixed(0.2F);
        }
        if (isEndy()) EndyEvents.remember(this, "mem_first_gift");
        EndyEvents.bond(this, "gift_given");
        awardCriterion(level, ownerPlayer, "gift_giver", "reached");
        awardCriterion(level, ownerPlayer, "eight_of_a_kind",
                BuiltInRegistries.BLOCK.getKey(block.getBlock()).getPath());
    }

}
