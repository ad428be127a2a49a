/*
 * Adds mate, courtship and nitwit state to every EnderMan by implementing NitwitData and MateData
 * on it. The asleep and female flags are held in synched entity data, defined after vanilla's own
 * entries, so clients can read them. The mate UUID, last-seen time and courtship cooldown are
 * plain server fields. All of this is saved except the asleep flag. Missing keys load as no mate,
 * a last-seen time of -1 and a cooldown of 0.
 */
package net.quaneria.friendlyenderman.mixin;

import java.util.UUID;

import net.quaneria.friendlyenderman.entity.MateData;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.world.entity.monster.EnderMan.class)
public abstract class EndermanNitwitMixin implements NitwitData, MateData {

    // MateData state: the mate's UUID, when it was last seen and the courtship cooldown.
    @Unique
    private @Nullable UUID friendlyenderman$mate;
    /**
     * -1 means the mate has never been seen; loading falls back to the same value when the key is
     * missing.
     */
    @Unique
    private long friendlyenderman$mateSeen = -1L;
    /**
     * Starts at 0, the same fallback used when loading.
     */
    @Unique
    private long friendlyenderman$courtshipCooldown;

    @Override
    public long friendlyenderman$getMateSeen() {
        return this.friendlyenderman$mateSeen;
    }

    @Override
    public void friendlyenderman$setMateSeen(long time) {
        this.friendlyenderman$mateSeen = time;
    }

    @Override
    public long friendlyenderman$getCourtshipCooldown() {
        return this.friendlyenderman$courtshipCooldown;
    }

    @Override
    public void friendlyenderman$setCourtshipCooldown(long time) {
        this.friendlyenderman$courtshipCooldown = time;
    }

    @Override
    public @Nullable UUID friendlyenderman$getMate() {
        return this.friendlyenderman$mate;
    }

    @Override
    public void friendlyenderman$setMate(@Nullable UUID mate) {
        this.friendlyenderman$mate = mate;
    }

    /**
     * defineId takes the next free data ID for EnderMan. Each accessor gets its default in
     * defineSynchedData below, and get and set rely on that.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> FRIENDLYENDERMAN$NITWIT_FEMALE =
            SynchedEntityData.defineId(net.minecraft.world.entity.monster.EnderMan.class, EntityDataSerializers.BOOLEAN);
    @Unique
    private static final EntityDataAccessor<Boolean> FRIENDLYENDERMAN$NITWIT_ASLEEP =
            SynchedEntityData.defineId(net.minecraft.world.entity.monster.EnderMan.class, EntityDataSerializers.BOOLEAN);

    // At TAIL: vanilla's own data is defined first.
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void friendlyenderman$defineNitwitData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Both flags start false, so a new enderman is neither female nor asleep until something
        // sets them.
        builder.define(FRIENDLYENDERMAN$NITWIT_FEMALE, false);
        builder.define(FRIENDLYENDERMAN$NITWIT_ASLEEP, false);
    }

    @Unique
    private net.minecraft.world.entity.monster.EnderMan friendlyenderman$self() {
        return (net.minecraft.world.entity.monster.EnderMan) (Object) this;
    }

    @Override
    public boolean friendlyenderman$isNitwitAsleep() {
        // Reads the synched value, so client and server give the same answer once the data has
        // synced.
        return this.friendlyenderman$self().getEntityData().get(FRIENDLYENDERMAN$NITWIT_ASLEEP);
    }

    @Override
    public void friendlyenderman$setNitwitAsleep(boolean asleep) {
        // The asleep flag is never written to save data, so it returns to false whenever the
        // entity is reloaded.
        this.friendlyenderman$self().getEntityData().set(FRIENDLYENDERMAN$NITWIT_ASLEEP, asleep);
    }

    @Override
    public boolean friendlyenderman$isNitwitFemale() {
        return this.friendlyenderman$self().getEntityData().get(FRIENDLYENDERMAN$NITWIT_FEMALE);
    }

    @Override
    public void friendlyenderman$setNitwitFemale(boolean female) {
        this.friendlyenderman$self().getEntityData().set(FRIENDLYENDERMAN$NITWIT_FEMALE, female);
    }

    // The female flag is stored only for the plain enderman type.
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void friendlyenderman$saveNitwit(ValueOutput output, CallbackInfo ci) {
        // Entities of any other EntityType built on EnderMan skip this key. Loading skips it the
        // same way, so their flag is left at its default.
        if (this.friendlyenderman$self().getType() == EntityType.ENDERMAN) output.putBoolean("NitwitFemale", this.friendlyenderman$isNitwitFemale());
        // The mate is optional. If no UUID is stored, the read in the load hook gives an empty
        // result, which becomes null.
        output.storeNullable("Mate", UUIDUtil.CODEC, this.friendlyenderman$mate);
        output.putLong("MateSeen", this.friendlyenderman$mateSeen);
        output.putLong("CourtshipCooldown", this.friendlyenderman$courtshipCooldown);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void friendlyenderman$loadNitwit(ValueInput input, CallbackInfo ci) {
        if (this.friendlyenderman$self().getType() == EntityType.ENDERMAN) this.friendlyenderman$setNitwitFemale(input.getBooleanOr("NitwitFemale", false));
        this.friendlyenderman$mate = input.read("Mate", UUIDUtil.CODEC).orElse(null);
        // Missing keys fall back to the fields' starting values, -1 and 0.
        this.friendlyenderman$mateSeen = input.getLongOr("MateSeen", -1L);
        this.friendlyenderman$courtshipCooldown = input.getLongOr("CourtshipCooldown", 0L);
    }
}
