// Stand-in for the game's net.minecraft.world.entity.monster.Creeper: swells while its target is
// close and explodes (explodeCreeper, the explode game event) when fully swollen.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private int swell;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        LivingEntity target = getTarget();
        swellDir = target != null && target.isAlive() && distanceToSqr(target) < 9.0 ? 1 : -1;
        swell = Math.max(0, swell + swellDir);
        if (swell >= MAX_SWELL) explodeCreeper();
        super.customServerAiStep(level);
    }

    public int getSwellDir() {
        return swellDir;
    }

    /**
     * Only sends the explode game event and discards; the game's Creeper also makes a real
     * explosion that damages blocks and entities.
     */
    private void explodeCreeper() {
        if (level() instanceof ServerLevel level) {
            level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.EXPLODE, position(),
                    net.minecraft.world.level.gameevent.GameEvent.Context.of(this));
            discard();
        }
    }
}
