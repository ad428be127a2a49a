/*
 * Lets an enderman pick up a nearby block she can see. canUse refuses while she already carries a
 * block, is a baby or is sheltering. When tamed, it also refuses while she sits, holds a gift or
 * is leaving, before nextBlockPickAt(), or with tamed picking turned off in the settings. With mob
 * griefing on, it then passes on about one roll in reducedTickDelay(20). Each tick samples one
 * random cell, checks it with a raycast and the liking rules, and on success removes the block and
 * carries it.
 */
package net.quaneria.friendlyenderman.entity.custom;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.Traits;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class FEndermanTakeBlockGoal extends Goal {

    private final FEnderman enderman; // Entitas Enderman yang akan menjalankan goal ini

    public FEndermanTakeBlockGoal(FEnderman pEnderman) {
        this.enderman = pEnderman;
    }

    @Override
    public boolean canUse() {
        if (this.enderman.getCarriedBlock() != null || this.enderman.isBabyEnderman()) return false;

        if (this.enderman.isSheltering()) return false;
        if (this.enderman.isTame() && (this.enderman.getMode() == FEnderman.Mode.SIT || this.enderman.isHoldingGift()
                || this.enderman.isLeaving() || this.enderman.isSheltering())) return false;
        if (this.enderman.isTame() && (!EndrinaSettings.tamedPickBlocks()
                || this.enderman.level().getGameTime() < this.enderman.nextBlockPickAt())) return false;
        if (!getServerLevel(this.enderman).getGameRules().get(GameRules.MOB_GRIEFING)) {
            return false;
        } else {
            return this.enderman.getRandom().nextInt(reducedTickDelay(20)) == 0;
        }
    }

    @Override
    public void tick() {
        Level level = this.enderman.level();
        // x and z fall within two blocks either side of her, and y up to three blocks above her
        // feet.
        int x = Mth.floor(this.enderman.getX() - 2.0 + this.enderman.getRandom().nextDouble() * 4.0);
        int y = Mth.floor(this.enderman.getY() + this.enderman.getRandom().nextDouble() * 3.0);
        int z = Mth.floor(this.enderman.getZ() - 2.0 + this.enderman.getRandom().nextDouble() * 4.0);
        BlockPos blockpos = new BlockPos(x, y, z);
        BlockState blockstate = level.getBlockState(blockpos);

        // Membuat titik awal raycast dari posisi Enderman
        Vec3 start = new Vec3(
                this.enderman.getBlockX() + 0.5,
                y + 0.5,
                this.enderman.getBlockZ() + 0.5
        );
        Vec3 end = new Vec3(x + 0.5, y + 0.5, z + 0.5);
        // The ray starts at the centre of her own block column at the sampled height, so it runs
        // level toward the chosen block; OUTLINE tests against block outline shapes, and fluids
        // are ignored.
        BlockHitResult blockhitresult = level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this.enderman));

        //apakah raycast tadi tepat berada di blocks yang sudah ditentukan secara acak ?

        boolean hasLookedAtBlock = blockhitresult.getBlockPos().equals(blockpos);

        //apakah bisa diangkat ? yang jinak boleh semua, yang liar hanya yang disukai.
        boolean isLiftableBlock = blockstate.is(BlockTags.ENDERMAN_HOLDABLE)
                && (this.enderman.isTame() || Traits.likesBlock(this.enderman, blockstate));

        // The block is taken only if the ray's first hit is that very block, meaning nothing
        // stands between her and it, and only if mayTakeBlockAt also allows that spot.
        if ((!isLiftableBlock) || !hasLookedAtBlock || !enderman.mayTakeBlockAt(blockpos)) return;

        level.removeBlock(blockpos, false);
        level.gameEvent(GameEvent.BLOCK_DESTROY, blockpos, GameEvent.Context.of(this.enderman, blockstate));
        // Only the block's default state is carried, so properties of the removed block, such as
        // its facing, are not kept.
        this.enderman.setCarriedBlock(blockstate.getBlock().defaultBlockState());

        // milik tames ? ganti block time
        if (this.enderman.isTame())
            this.enderman.onPickedBlockForOwner();
    }

}
