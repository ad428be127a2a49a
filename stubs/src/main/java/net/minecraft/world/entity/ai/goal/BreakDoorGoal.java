// Stand-in for the game's net.minecraft.world.entity.ai.goal.BreakDoorGoal: keeps hitting the door
// it found and removes it (Level.removeBlock) after 240 ticks.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike the game, it ignores difficulty, the mob-griefing rule and whether the door is open.
 */
public class BreakDoorGoal extends DoorInteractGoal {
    private static final int DOOR_BREAK_TIME = 240;
    protected int breakTime;

    public BreakDoorGoal(Mob mob) {
        super(mob);
    }

    @Override
    public boolean canContinueToUse() {
        return breakTime <= DOOR_BREAK_TIME && isDoor(doorPos)
                && mob.distanceToSqr(doorPos.getX() + 0.5, doorPos.getY(), doorPos.getZ() + 0.5) < 4.0;
    }

    @Override
    public void start() {
        breakTime = 0;
    }

    @Override
    public void tick() {
        breakTime++;
        if (breakTime == DOOR_BREAK_TIME) {
            Level level = mob.level();
            level.removeBlock(doorPos, false);
        }
    }
}
