/*
 * Lets an enderman set the block it carries down on a random spot beside it. canUse requires a
 * carried block and no gift held, no sheltering, not a tamed adult, and the mob-griefing game rule
 * on. After that a baby may start as soon as its hold ticks run out, and an adult only on a rare
 * random roll. Each tick tries one random cell, places the block only when canPlaceBlock accepts
 * that cell, and then clears the carried block, so canUse fails afterwards.
 */
package net.quaneria.friendlyenderman.entity.custom;

import net.quaneria.friendlyenderman.entity.Traits;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class FEndermanLeaveBlockGoal extends Goal {

    private final FEnderman enderman; // Enderman yang sedang menjalankan goal

    public FEndermanLeaveBlockGoal(FEnderman pEnderman) {
        this.enderman = pEnderman;
    }

    @Override
    public boolean canUse() {

        if (this.enderman.getCarriedBlock() == null || this.enderman.isHoldingGift()) return false;

        if (this.enderman.isSheltering()) return false;
        if (this.enderman.isTame() && !this.enderman.isBabyEnderman()) return false;

        if (!getServerLevel(this.enderman).getGameRules().get(GameRules.MOB_GRIEFING)) return false;
        // Babies skip the random roll and may start on any check once getHoldTicks() is zero or
        // below.
        if (this.enderman.isBabyEnderman()) return this.enderman.getHoldTicks() <= 0;
        else return this.enderman.getRandom().nextInt(reducedTickDelay(2000)) == 0;
    }

    @Override
    public void tick() {
        Level level = this.enderman.level();
        // x and z land within one block either side of her, and y up to two above her feet; at x =
        // 10.3 a roll of 0.9 gives floor(10.1) = 10.
        int x = Mth.floor(this.enderman.getX() - 1.0 + this.enderman.getRandom().nextDouble() * 2.0);
        int y = Mth.floor(this.enderman.getY() + this.enderman.getRandom().nextDouble() * 2.0);
        int z = Mth.floor(this.enderman.getZ() - 1.0 + this.enderman.getRandom().nextDouble() * 2.0);
        BlockPos target = new BlockPos(x, y, z);
        BlockState tstate = level.getBlockState(target);
        BlockPos below = target.below();
        BlockState belows = level.getBlockState(below);

        BlockState cstate = this.enderman.getCarriedBlock();
        if (cstate == null) return;

        // The carried state is reshaped against the target's neighbours first, so the survival
        // check and the placement both use that same reshaped state.
        cstate = Block.updateFromNeighbourShapes(cstate, level, target);

        if (this.canPlaceBlock(level, target, cstate, tstate, belows, below)) {
            level.setBlockAndUpdate(target, cstate);
            Traits.placed(this.enderman, target, cstate);
            level.gameEvent(GameEvent.BLOCK_PLACE, target, GameEvent.Context.of(this.enderman, cstate));
            this.enderman.setCarriedBlock(null);
        }
    }

    private boolean canPlaceBlock(Level pLevel, BlockPos pPos, BlockState pCarriedState, BlockState pTargetState, BlockState pBelowState, BlockPos pBelowPos) {
        // Placement needs an empty target over a solid full-block floor that is not bedrock, a
        // state that can survive there, and no entity other than her inside the target cube.
        return pTargetState.isAir() && !pBelowState.isAir() && !pBelowState.is(Blocks.BEDROCK) && pBelowState.isCollisionShapeFullBlock(pLevel, pBelowPos) && pCarriedState.canSurvive(pLevel, pPos) && pLevel.getEntities(this.enderman, AABB.unitCubeFromLowerCorner(Vec3.atLowerCornerOf(pPos))).isEmpty();
    }
}
