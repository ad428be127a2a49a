package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.quaneria.friendlyenderman.entity.Traits;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Babies walk to a nearby small flower, pick it and carry it.
 */
public class BabyPickFlowerGoal extends Goal {
    /** How often (ticks) this baby is allowed to go get a flower. */
    public static final int PICK_EVERY_TICKS = 6000; // 5 min
    /** How long the picked flower is held. */
    public static final int HOLD_TICKS = 600; // 30s

    /**
     * Cooldown after a failed search or an abandoned attempt. It is far shorter than
     * PICK_EVERY_TICKS.
     */
    private static final int RETRY_TICKS = 200;
    /**
     * The search box spans 17 x 7 x 17 blocks, which is 2023 positions per search.
     */
    private static final int SEARCH_RANGE = 8;
    private static final int SEARCH_HEIGHT = 3;
    /**
     * Straight distance to the block centre, not squared.
     */
    private static final double REACH = 2.0D;
    /** Give up chasing a flower after this many ticks and retry later. */
    private static final int GIVE_UP_TICKS = 300;

    private final FEnderman baby;
    @Nullable private BlockPos flower;
    private int walking;

    public BabyPickFlowerGoal(final FEnderman baby) {
        this.baby = baby;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!baby.isBabyEnderman()) return false;
        if (baby.getCarriedBlock() != null || baby.getFlowerCooldown() > 0) return false;
        // a sheltering baby doesn't go looking for flowers
        if (baby.isSheltering()) return false;
        // mob griefing off also means no flower-picking
        if (!getServerLevel(baby).getGameRules().get(GameRules.MOB_GRIEFING)) return false;

        flower = findFlower();
        if (flower == null) {
            // A miss blocks canUse for 200 ticks, so the 2023-block scan doesn't run on every
            // call.
            baby.setFlowerCooldown(RETRY_TICKS); // try again later
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends if the block stops being a small flower, or once the baby holds something.
        return flower != null
                && baby.isBabyEnderman()
                && baby.getCarriedBlock() == null
                && walking < GIVE_UP_TICKS
                && baby.level().getBlockState(flower).is(BlockTags.SMALL_FLOWERS);
    }

    @Override
    public void start() {
        walking = 0;
        moveToFlower();
    }

    @Override
    public void stop() {
        // nothing picked: retry later
        if (baby.getCarriedBlock() == null && baby.getFlowerCooldown() <= 0)
            baby.setFlowerCooldown(RETRY_TICKS);
        flower = null;
        baby.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // need to re-aim and detect when we're close enough
    }

    @Override
    public void tick() {
        if (flower == null) return;
        walking += 1;

        if (baby.position().distanceTo(Vec3.atCenterOf(flower)) <= REACH) {
            pick(flower);
            return;
        }
        // re-issue the path every second
        if (walking % 20 == 0) moveToFlower();
    }

    /** (Re)aim the navigator at the flower. */
    private void moveToFlower() {
        if (flower != null)
            baby.getNavigation().moveTo(flower.getX() + 0.5D, flower.getY(),
                    flower.getZ() + 0.5D, 1.0D);
    }

    private void pick(final BlockPos pos) {
        final Level level = baby.level();
        final BlockState state = level.getBlockState(pos);
        // Checked again here, so nothing is taken if the block changed.
        if (!state.is(BlockTags.SMALL_FLOWERS)) return;

        // break it without dropping loot
        level.removeBlock(pos, false);
        // Reports the break as caused by the baby, so vibration listeners can pick it up.
        level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(baby, state));

        // take the flower into our "hands"
        baby.setCarriedBlock(state.getBlock().defaultBlockState());
        baby.onFlowerPicked();
        baby.setHoldTicks(HOLD_TICKS);
        // pick interval scaled by the baby's traits
        baby.setFlowerCooldown(Traits.flowerCooldown(baby, PICK_EVERY_TICKS));
        // Clearing flower fails the next canContinueToUse and runs stop().
        flower = null;
    }

    /** Closest flower block in range, within a small vertical band. */
    @Nullable private BlockPos findFlower() {
        final BlockPos center = baby.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (final BlockPos pos : BlockPos.betweenClosed(
                center.offset(-SEARCH_RANGE, -SEARCH_HEIGHT, -SEARCH_RANGE),
                center.offset(SEARCH_RANGE, SEARCH_HEIGHT, SEARCH_RANGE))) {
            if (baby.level().getBlockState(pos).is(BlockTags.SMALL_FLOWERS)) {
                final double d = pos.distSqr(center);
                // Strictly less, so on a tie the first position in iteration order is kept.
                if (d < bestDist) {
                    bestDist = d;
                    // betweenClosed reuses one mutable position while iterating, so the kept one
                    // must be copied.
                    best = pos.immutable();
                }
            }
        }
        return best;
    }
}
