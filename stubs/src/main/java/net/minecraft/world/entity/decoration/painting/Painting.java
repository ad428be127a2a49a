// Stand-in for the game's net.minecraft.world.entity.decoration.painting.Painting: a painting with
// its variant (set by the host).
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Painting extends Entity {
    private Holder<PaintingVariant> variant = Holder.direct(new PaintingVariant(1, 1));

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    public void setVariant(Holder<PaintingVariant> variant) {
        this.variant = variant;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    /**
     * Writes nothing, so the variant is not saved, while the game's Painting saves its variant.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
