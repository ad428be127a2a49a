package net.quaneria.friendlyenderman.entity.custom;
import java.util.UUID;
import java.util.function.Predicate;
import net.quaneria.friendlyenderman.entity.ChatCommands;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.network.TrustBarPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tamed enderman behaviour layered on the vanilla one: owner, mode, trust, chat commands, gifts,
 * guarding and leaning all live here.
 */
public class FEnderman extends EnderMan {
    private static final EntityDataAccessor<Boolean> DATA_PET_LEAN = SynchedEntityData.defineId(FEnderman.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_PETTED = SynchedEntityData.defineId(FEnderman.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ANGRY_LOOK = SynchedEntityData.defineId(FEnderman.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LEANING = SynchedEntityData.defineId(FEnderman.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SHELTER = SynchedEntityData.defineId(FEnderman.class,
            EntityDataSerializers.BOOLEAN);
    private @Nullable UUID mother;
    private boolean escaping;
    private boolean sheltering;
    private boolean shelterShake;
    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    private int trust;
    private int nearOwnerTicks;
    private boolean leaning;
    private int leanLookAway;
    private int messageCooldown;
    /**
     * Starts far in the past so the first tick already treats any petting as over (more than 10
     * ticks ago).
     */
    private long lastPetTime = -100L;
    private boolean photoMode;
    private int petHold;
    private int petTrustHold;
    /**
     * -1 means no fight day yet, so "praise" cannot match a real day before she has fought.
     */
    private long fightDay = -1L;
    private int giftHoldTicks;
    private int angryLookTicks;
    private int startleCooldown;
    private int giftTimer;
    private int giftFetchTicks;
    private boolean holdingGift;
    private @Nullable BlockPos guardPos;
    /**
     * -1 means not saying goodbye; any value of 0 or more is a countdown run by tamedTick.
     */
    private int goodbyeTicks = -1;
    /**
     * First resentful teleport comes after 3600 ticks (3 minutes); later gaps are re-rolled.
     */
    private int resentTeleportTimer = 3600;
    private int closeScreamCooldown;
    private @Nullable UUID defendAgainst;

    public enum Mode {
        SIT("sit"),
        FOLLOW("follow"),
        WANDER("wander"),
        GUARD("guard");

        public final String key;
        Mode(String key) { this.key = key; }

        /**
         * Unknown names fall back to SIT; a null name also gives SIT, since the key equals no
         * null.
         */
        static Mode byName(String name) {
            for (Mode m : values()) if (m.key.equals(name)) return m;
            return SIT;
        }
    }

    /** How a trust loss came about. */
    public enum Loss {
        ACCIDENT,
        NORMAL,
        BETRAYAL
    }

    /** Drops the gift at the owner's feet and shows her joy. */
    private void dropGift(ServerLevel level, Player ownerPlayer, ItemStack gift) {
        ItemEntity item = new ItemEntity(level, ownerPlayer.getX(), ownerPlayer.getY() + 0.3, ownerPlayer.getZ(), gift);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        // Nine hearts when female, two otherwise.
        hearts(level, this, isFemale() ? 9 : 2);
        playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1, 1);
        getLookControl().setLookAt(ownerPlayer);
    }

    /** While guarding: drop targets that stray 20 blocks from the guard spot, otherwise pick the nearest monster. */
    private void updateGuard() {
        // Runs only every 10 ticks, and never for babies.
        if (!isGuarding() || isBabyEnderman() || tickCount % 10 != 0) return;
        // The first guarding tick without a spot pins the spot to where she stands.
        if (guardPos == null) guardPos = blockPosition();
        LivingEntity target = getTarget();
        if (target != null) {
            // 400 is 20 squared, so the target is dropped once it is more than 20 blocks from the
            // bottom centre of the guard block. A kept target also skips the search below.
            if (target.distanceToSqr(Vec3.atBottomCenterOf(guardPos)) > 400.0) setTarget(null);
            return;
        }
        Monster nearest = null;
        // Search box reaches 8 blocks sideways and 4 up or down; neutral mobs, creepers and
        // herself are never chosen.
        for (Monster monster : level().getEntitiesOfClass(Monster.class, getBoundingBox().inflate(8.0, 4.0, 8.0),
                m -> m.isAlive() && !(m instanceof NeutralMob) && !(m instanceof Creeper) && m != this)) {
            // Squared distances order the same as real ones, so no square root is needed.
            if (nearest == null || distanceToSqr(monster) < distanceToSqr(nearest)) nearest = monster;
        }
        if (nearest != null) setTarget(nearest);
    }

    /** Farewell line: random obfuscated words in dark purple, prefixed with her name when she has one. */
    private static Component lastWords(RandomSource random, @Nullable Component name) {
        StringBuilder text = new StringBuilder();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (int word = 0; word < 16; word++) {
            if (word > 0) text.append(' ');
            // Each word is 2 to 7 letters long, since nextInt(6) gives 0 to 5.
            int len = 2 + random.nextInt(6);
            for (int j = 0; j < len; j++) {
                text.append(letters.charAt(random.nextInt(letters.length())));
            }
        }
        Component words = Component.literal(text.toString())
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.OBFUSCATED);
        if (name == null) return words;
        // The name is copied before styling, so her own name component keeps its style.
        return Component.empty().append(name.copy().withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_PURPLE)).append(words);
    }

    /** Renaming a tamed one pleases her. */
    @Override
    public void setCustomName(@Nullable Component name) {
        // Read before the super call, because afterwards it would equal the new name.
        Component old = getCustomName();
        super.setCustomName(name);
        // tickCount > 0 skips names applied before her first tick; setting the same name again, or
        // clearing it, gives no reaction.
        if (tickCount > 0 && name != null && isTame() && !name.equals(old)
                && level() instanceof ServerLevel level) {
            playSound(SoundEvents.ENDERMAN_AMBIENT, 1, 1.5F);
            hearts(level, this, 4);
            EndyEvents.bond(this, "renamed");
        }
    }

    /** Called when the owner calls her name. */
    public void onNameCalled(ServerLevel level, Player owner, boolean come) {
        if (isLeaving()) return;
        if (come) {
            if (mode == Mode.SIT) {
                // "come" is an order and may be refused
                if (isResentful() || (isWary() && random.nextInt(4) == 0)) {
                    refuse();
                    return;
                }
                setMode(Mode.FOLLOW);
                // Sent after setMode, so the message key is the "follow" one.
                tell(owner, Component.translatable("message.friendlyenderman." + mode.key));
            }
        }
        getLookControl().setLookAt(owner, 30, 30);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.2F, 1.4F);
        hearts(level, this, 1);
        EndyEvents.bond(this, "name_called");
        // She moves only when following or wandering, not sheltering, without a target and not
        // told to stay.
        if ((mode == Mode.FOLLOW || mode == Mode.WANDER) && !sheltering && getTarget() == null && !isStaying()) {
            if (come && owner instanceof ServerPlayer sp) award(level, sp, "come_here");
            // Beyond 24 blocks she teleports; closer, she walks at speed 1.1.
            if (distanceTo(owner) > 24)
                teleportToOwner(owner);
            else getNavigation().moveTo(owner, 1.1);
        }
    }

    /** Standing in place on the owner's word. */
    private boolean chatStay;

    /** Game time until which she keeps looking at her owner. */
    private long chatLookUntil;

    /** Quiet window (start,end gameTime), from "be quiet". */
    private long chatQuietFrom;
    private long chatQuietUntil;

    /** Day of the last "praise" trust gain. */
    private long praiseDay = -1;

    public boolean isStaying() {
        // A stay order counts only while she is tame.
        return chatStay && isTame();
    }

    public void onChatCommand(ServerLevel level, ServerPlayer owner, ChatCommands.Cmd cmd) {
        // Babies, captives, untamed ones and one that is leaving ignore every chat command.
        if (isLeaving() || isCaptive() || !isTame() || isBabyEnderman()) return;
        long now = level.getGameTime();
        // commands that put her in motion or set a stance are orders and may be refused
        boolean order = switch (cmd) {
            case STAY, SIT, COME, GUARD, WANDER, ATTACK, GO_HOME -> true;
            default -> false;
        };
        // Checked before she looks at the owner, so a refused order gets no look and no closing
        // sound.
        if (order && (isResentful() || (isWary() && random.nextInt(4) == 0))) {
            refuse();
            EndyEvents.bond(this, "chat_refuse", 1);
            return;
        }
        getLookControl().setLookAt(owner, 30, 30);
        switch (cmd) {
            case STAY -> {
                chatStay = true;
                getNavigation().stop();
                EndyEvents.bond(this, "chat_stay", 1);
            }
            case SIT -> {
                setMode(Mode.SIT);
                EndyEvents.bond(this, "chat_sit", 1);
            }
            case COME -> {
                setMode(Mode.FOLLOW); // come back and follow
                if (distanceTo(owner) > 24) {
                    teleportToOwner(owner);
                    EndyEvents.bond(this, "chat_come_far", 1);
                } else {
                    getNavigation().moveTo(owner, 1.1);
                    EndyEvents.bond(this, "chat_come", 1);
                }
                award(level, owner, "come_here");
            }
            case GUARD -> {
                if (!isUnlocked(Mode.GUARD)) { // locked guard duty: she refuses
                    refuse();
                    EndyEvents.bond(this, "chat_locked_guard", 1);
                } else {
                    setMode(Mode.GUARD);
                    EndyEvents.bond(this, "chat_guard", 1);
                }
            }
            case WANDER -> {
                if (!isUnlocked(Mode.WANDER)) {
                    refuse();
                    EndyEvents.bond(this, "chat_locked_wander", 1);
                } else {
                    setMode(Mode.WANDER);
                    EndyEvents.bond(this, "chat_wander", 1);
                }
            }
            case ATTACK -> {
                // engage the enemy the owner is looking at; not while sitting
                LivingEntity target = lookedAtMonster(level, owner);
                if (target == null) EndyEvents.bond(this, "chat_attack_none", 1);
                else if (mode == Mode.SIT) EndyEvents.bond(this, "chat_attack_sitting", 1);
                else {
                    setTarget(target);
                    EndyEvents.bond(this, "chat_attack", 1);
                }
            }
            case GO_HOME -> goHome(level, owner);
            case LOOK -> {
                // 60 ticks, 3 seconds.
                chatLookUntil = now + 60;
                EndyEvents.bond(this, "chat_look", 1);
            }
            case QUIET -> {
                // quiet starts after 3 seconds and lasts 3 minutes
                EndyEvents.bond(this, "chat_quiet", 1);
                chatQuietFrom = now + 60;
                // With now = 1000, quiet runs from 1060 up to 4660, an end that isHushed excludes.
                chatQuietUntil = now + 60 + 3600;
            }
            case TALK_AGAIN -> {
                // An end of 0 closes the window, since game time is never below 0.
                chatQuietUntil = 0;
                EndyEvents.bond(this, "chat_talk_again", 1);
            }
            case HOW_ARE_YOU -> {
                String how;
                if (getHealth() < getMaxHealth() * 0.5F) how = "chat_how_hurt";
                else if (level.getBiome(blockPosition()).value().getBaseTemperature() < 0.15F)
                    how = "chat_how_cold";
                else how = "chat_how";
                EndyEvents.bond(this, how, 1);
            }
            case PRAISE -> {
                // +0.05 once per day, only on a day she fought
                long day = trustDay(level);
                // Trust rises at most once per day and only on a fight day; hearts and the bond
                // event come every time.
                if (fightDay == day && praiseDay != day) {
                    praiseDay = day;
                    gainFixed(0.05F);
                }
                hearts(level, this, 2);
                EndyEvents.bond(this, "chat_praise", 1);
            }
            case LOVE -> {
                hearts(level, this, 3);
                EndyEvents.bond(this, "chat_love", 1);
            }
            case GOOD_NIGHT -> EndyEvents.bond(this, "chat_goodnight", 1);
            case GOOD_MORNING -> EndyEvents.bond(this, "chat_goodmorning", 1);
            case BYE ->
                    EndyEvents.bond(this, (mode == Mode.WANDER || mode == Mode.SIT || isStaying())
                            ? "chat_bye" : "chat_bye_following", 1);
            case LEAVE_IT -> {
                // stand down: drop aggro
                setTarget(null);
                stopBeingAngry();
                // Clearing defendAgainst too keeps her from picking the fight back up.
                defendAgainst = null;
                EndyEvents.bond(this, "chat_leave_it", 1);
            }
            case WHATS_THAT -> EndyEvents.whatsThat(this, owner);
        }
        // Plays for every command that was not refused, including failed "go home" and locked
        // modes.
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1, 1.3F);
    }

    /** The enemy the player is looking at within 32 blocks, or null: the one whose box the look ray
     *  hits closest to the player's eyes. */
    private static @Nullable LivingEntity lookedAtMonster(ServerLevel level, Player owner) {
        var from = owner.getEyePosition();
        // The look ray is 32 blocks long from the eyes.
        var to = from.add(owner.getViewVector(1).scale(32));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The query box covers the player plus the whole ray, widened by 1.5; only living enemies
        // in line of sight count.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.5),
                e -> e instanceof Enemy && e.isAlive() && owner.hasLineOfSight(e))) {
            // Each box is widened by 0.4 so a ray that just grazes an enemy still picks it.
            var hit = e.getBoundingBox().inflate(0.4).clip(from, to);
            if (hit.isPresent()
                    && from.distanceToSqr(hit.get()) < bestDist) {
                bestDist = from.distanceToSqr(hit.get());
                best = e;
            }
        }
        return best;
    }

    private void goHome(ServerLevel level, ServerPlayer owner) {
        ServerPlayer.RespawnConfig respawn = owner.getRespawnConfig();
        // No respawn point means no home.
        if (respawn == null) {
            EndyEvents.bond(this, "chat_no_home", 1);
            return;
        }
        GlobalPos home = respawn.respawnData().globalPos();
        // A home in another dimension is refused rather than reached.
        if (!home.dimension().equals(level.dimension())) {
            EndyEvents.bond(this, "chat_home_far", 1);
            return;
        }
        // The block is checked for a bed or respawn anchor only when its chunk is loaded; an
        // unloaded home passes on to the footing search.
        if (level.isLoaded(home.pos())
                && !level.getBlockState(home.pos()).is(BlockTags.BEDS)
                && !level.getBlockState(home.pos()).is(Blocks.RESPAWN_ANCHOR)) {
            EndyEvents.bond(this, "chat_no_home", 1);
            return;
        }
        // nearest free footing around the home block
        BlockPos dest = null;
        // Squares of radius 1 to 3 around the home, each one block up or down; the first fitting
        // spot stops every loop, so smaller squares win.
        for (int r = 1; r <= 3 && dest == null; r++)
            for (int dx = -r; dx <= r && dest == null; dx++)
                for (int dz = -r; dz <= r && dest == null; dz++)
                    for (int dy = -1; dy <= 1 && dest == null; dy++) {
                        BlockPos p = home.pos().offset(dx, dy, dz);
                        // A spot fits when the block below has a sturdy top and her standing box
                        // there hits nothing.
                        if (level.getBlockState(p.below()).isFaceSturdy(level, p.below(),
                                net.minecraft.core.Direction.UP)
                                && level.noCollision(this,
                                getDimensions(Pose.STANDING).makeBoundingBox(Vec3.atBottomCenterOf(p))))
                            dest = p;
                    }
        if (dest == null) {
            EndyEvents.bond(this, "chat_no_home", 1);
            return;
        }
        EndyEvents.bond(this, "chat_go_home", 1);
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 30, 0.3, 0.8, 0.3, 0.3);
        // Adding 0.5 puts her on the block centre.
        teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1, 1);
        // She ends sitting, so she stays at home.
        setMode(Mode.SIT);
    }

    /** Hushed by petting, or inside the "be quiet" window. */
    public boolean isHushed() {
        // Quiet holds from chatQuietFrom inclusive to chatQuietUntil exclusive.
        return isHushedByPetting() || (level() instanceof ServerLevel lvl
                && lvl.getGameTime() >= chatQuietFrom && lvl.getGameTime() < chatQuietUntil);
    }

    /** Per-tick chat stance: hold the look at the owner while "look" lasts. */
    private void tickChat() {
        if (level() instanceof ServerLevel lvl && lvl.getGameTime() < chatLookUntil
                && getOwnerPlayer() instanceof Player p)
            getLookControl().setLookAt(p, 30, 30);
    }

    /** Leaves for good: drops her clothes, forgets her owner and teleports away. */
    private void vanish(ServerLevel level) {
        // Clothes are dropped and the owner forgotten before discard removes her.
        dropClothes(level);
        owner = null;
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 60, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1, 0.6F);
        discard();
    }

    private void tamedTick(ServerLevel level) {
        if (messageCooldown > 0) messageCooldown--;
        // Every 100 ticks an adult female with an online owner counts her living babies; three or
        // more earns the award.
        if (tickCount % 100 == 0 && isFemale() && !isBabyEnderman()
                && getOwnerOnline() instanceof ServerPlayer serverOwner) {
            UUID me = getUUID();
            if (level.getEntities(ModEntities.FENDERMAN,
                    (Predicate<FEnderman>) b -> b.isBabyEnderman() && b.isAlive() && me.equals(b.mother))
                    .size() >= 3)
                award(level, serverOwner, "big_family");
        }
        Player online = getOwnerOnline();
        Player here = getOwnerPlayer();
        // saying goodbye: stand still, look at the owner, then vanish
        if (goodbyeTicks >= 0) {
            getNavigation().stop();
            if (here != null) getLookControl().setLookAt(here, 30, 30);
            if (--goodbyeTicks <= 0) {
                if (!isBabyEnderman()) {
                    for (FEnderman baby : tamedBabies(level)) baby.vanish(level);
                }
                vanish(level);
                if (online instanceof ServerPlayer sp && !isBabyEnderman())
                    sp.sendSystemMessage(lastWords(random, getCustomName()));
            }
            return;
        }
        // Petting expressions and pose end once 10 ticks pass without a pet.
        if (level.getGameTime() - lastPetTime > 10) {
            releaseExpression(Expression.SURPRISED);
            releaseExpression(Expression.PET_CALM);
        }
        if (isPettedPose() && level.getGameTime() - lastPetTime > 10) {
            entityData.set(DATA_PETTED, false);
            petHold = 0;
            petTrustHold = 0;
        }
        if (angryLookTicks > 0) angryLookTicks--;
        rainTick(level, here);
        carryTick(level, here);
        entityData.set(DATA_ANGRY_LOOK, angryLookTicks > 0 || shelterShake);
        entityData.set(DATA_SHELTER, sheltering);
        if (startleCooldown > 0) startleCooldown--;
        if (closeScreamCooldown > 0) closeScreamCooldown--;
        // Trust days advance only for adults.
        if (!isBabyEnderman()) trustDayTick(level, online);
        // While fetching a gift she stands still and the rest of the tick is skipped.
        if (giftFetchTicks > 0) {
            getNavigation().stop();
            if (--giftFetchTicks <= 0) finishFetch(level, here);
            return;
        }
        // a gift held too long without being taken is dropped, and she is hurt by it
        if (holdingGift && ++giftHoldTicks >= 2400) {
            BlockState gift = getCarriedBlock();
            holdingGift = false;
            giftHoldTicks = 0;
            setCarriedBlock(null);
            if (gift != null) spawnAtLocation(level, new ItemStack(gift.getBlock().asItem()));
            loseTrust(0.5F, Loss.NORMAL);
            EndyEvents.bondIfKnown(this, "gift_ignored");
        }
        // Beyond 12 blocks (144 squared) she teleports to the owner, but only when the owner is on
        // the ground and not in water. Otherwise, with trust 50 or more, a gift starts every 12000
        // ticks (10 minutes) if the owner is within 64 blocks (4096); if not, the timer drops to
        // 11900 so she retries 100 ticks later.
        if (holdingGift) {
            getNavigation().stop();
            if (here != null) {
                getLookControl().setLookAt(here);
                if (distanceToSqr(here) > 144.0 && here.onGround() && !here.isInWater()) teleportToOwner(here);
            }
        } else if (trust >= 50 && mode != Mode.SIT && !sheltering && !isBabyEnderman() && getCarriedBlock() == null
                && ++giftTimer >= 12000) {
            if (here != null && distanceToSqr(here) <= 4096.0) {
                giftTimer = 0;
                startGift(level);
            } else {
                giftTimer = 11900;
            }
        }
        if (!sheltering) updateGuard();
        // A distrustful one startles at most once every 400 ticks (20 s) when stared at within 16
        // blocks, looking angry for 100 ticks.
        if (isDistrustful() && here != null && startleCooldown <= 0 && distanceTo(here) <= 16.0
                && isHeadLookedAtBy(here, 16.0)) {
            startleCooldown = 400;
            angryLookTicks = 100;
            playSound(SoundEvents.ENDERMAN_STARE, 1, 1);
        }
        if (isResentful() && here != null) {
            // Screams at most every 200 ticks (10 s) while the owner is within 4 blocks.
            if (closeScreamCooldown <= 0 && distanceTo(here) <= 4.0) {
                closeScreamCooldown = 200;
                playSound(SoundEvents.ENDERMAN_SCREAM, 1.2F, 1);
            }
            // every 3 to 5 minutes she teleports away from the owner
            if (--resentTeleportTimer <= 0 && !sheltering) {
                // (3 to 5) * 1200 ticks, so 3600 to 6000.
                resentTeleportTimer = (3 + random.nextInt(3)) * 60 * 20;
                // escaping is true only for the length of this teleport call; finally resets it
                // even if the call throws.
                escaping = true;
                try {
                    teleport();
                } finally {
                    escaping = false;
                }
            }
        }
        if (defendAgainst != null && getTarget() == null) defendAgainst = null;
        Player ownerPlayer = getOwnerPlayer();
        // Near means within 3 blocks, not a spectator and not in photo mode.
        boolean near = ownerPlayer != null && !ownerPlayer.isSpectator() && !photoMode && distanceTo(ownerPlayer) <= 3.0;
        boolean lookingAtHead = near && isHeadLookedAtBy(ownerPlayer);
        // leaning in after the owner has looked at her head long enough, until they look away for a while
        if (getDance() == 0 && !isEating() && !inScene() && getExpression() != Expression.EMBARRASSED) {
            if (!near) {
                nearOwnerTicks = 0;
                leaning = false;
            } else if (!leaning) {
                nearOwnerTicks = lookingAtHead ? nearOwnerTicks + 1 : 0;
                // The head must be looked at without a break: 50 ticks for Endy, 100 otherwise.
                if (nearOwnerTicks >= (isEndy() ? 50 : 100)) {
                    leaning = true;
                    if (isEndy() && trust >= 25) hearts(level, this, 3);
                    // Each look at her head gives a fresh 300-tick (15 s) grace before she stops
                    // leaning.
                    leanLookAway = 300;
                    getNavigation().stop();
                }
            } else if (lookingAtHead) {
                leanLookAway = 300;
            } else if (--leanLookAway <= 0) {
                leaning = false;
                nearOwnerTicks = 0;
            }
        } else {
            nearOwnerTicks = 0;
            leaning = false;
        }
        // The synced flag also needs trust 25 or more and no sitting, dance or eating, so the
        // local flag can be true while the shown pose is not.
        entityData.set(DATA_LEANING,
                leaning && trust >= 25 && !isSittingPose() && !isBabyEnderman() && getDance() == 0 && !isEating());
        entityData.set(DATA_PET_LEAN,
                isPettedPose() && trust >= 25 && !isSittingPose() && !isBabyEnderman() && getDance() == 0 && !isEating());
        // Every 5 ticks while she leans and is looked at, the owner gets the trust bar.
        if (leaning && lookingAtHead && tickCount % 5 == 0 && !isBabyEnderman()
                && ownerPlayer instanceof ServerPlayer sp) {
            TrustBarPayload.send(sp, shownTrust(), shownTrust(), false);
        }
    }

    private boolean isHeadLookedAtBy(Player player) {
        // Five blocks is the default range.
        return isHeadLookedAtBy(player, 5.0);
    }
}
