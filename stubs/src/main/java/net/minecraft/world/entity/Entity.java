// Stand-in for the game's net.minecraft.world.entity.Entity: ids, UUIDs, positions, bounding boxes,
// tags, synched data, passengers, save/load. State lives in plain fields.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class Entity implements AttachmentTarget, SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AtomicInteger COPY_COUNTER = new AtomicInteger();
    private static final AtomicLong COPY_SEEDS = new AtomicLong(4963148101339537L);

    private final EntityType<?> type;
    private Level level;
    private int id;
    protected final RandomSource random;
    protected UUID uuid;
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private int remainingFireTicks;
    private int portalCooldown;
    private int ticksFrozen;
    /** Set by the host while the entity stands in a portal. */
    public @Nullable PortalProcessor portalProcess;
    private @Nullable Component customName;
    private @Nullable RemovalReason removalReason;
    public int tickCount;
    public boolean needsSync;
    private int airSupply = 300;
    public double fallDistance;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // A client's copies of the server's entities count their ids and seeds apart from the
        // server's, so that they leave the server's run as it was.
        boolean copy = level != null && level.isMakingCopies();
        this.id = copy ? -COPY_COUNTER.incrementAndGet() : ENTITY_COUNTER.incrementAndGet();
        this.random = copy ? RandomSource.create(COPY_SEEDS.getAndAdd(181783497276652981L)) : RandomSource.create();
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        // Old position, rotation and tickCount advance here, while the game's server level does
        // that before calling tick(); fire only counts down, with none of the game's burn damage.
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    /** Called instead of tick() for an entity that rides another one. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    protected void positionRider(Entity passenger) {
        Vec3 seat = passenger.getVehicleAttachmentPoint(this);
        passenger.setPos(x - seat.x, y + dimensions.height() - seat.y, z - seat.z);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    // ---- position, rotation, size ----

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public double getEyeY() {
        return y + dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /**
     * partialTick is ignored, while the game's method interpolates between the old and current
     * position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.makeBoundingBox(new Vec3(x, y, z));
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves this entity to the transition's level, spot, motion and facing, then runs its post step. */
    public @Nullable Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        // The same object moves across levels, while the game builds a new entity in the target
        // level and removes the old one with CHANGED_DIMENSION.
        if (target != level) {
            level.getAllEntities().remove(this);
            target.addFreshEntity(this);
        }
        snapTo(transition.position().x, transition.position().y, transition.position().z,
                transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /**
     * partialTick is unused, and the yaw comes from getYHeadRot(), which is 0 unless a subclass
     * overrides it, while the game's plain entity looks along its yRot.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(-getYHeadRot());
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public Vec3 getKnownMovement() {
        return new Vec3(x - xo, y - yo, z - zo);
    }

    /** The block the entity's eyes look at within the distance. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 view = getViewVector(partialTick);
        Vec3 to = new Vec3(from.x + view.x * distance, from.y + view.y * distance, from.z + view.z * distance);
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(position());
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- tags, names, flags ----

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public @Nullable Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean shouldShowName() {
        return hasCustomName();
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public void setPortalCooldown(int ticks) {
        this.portalCooldown = ticks;
    }

    public void setPortalCooldown() {
        setPortalCooldown(300);
    }

    public int getAirSupply() {
        return airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /**
     * These three are fixed to false with no fluid check, while the game tests the fluids around
     * the entity's box.
     */
    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Always uses the neutral source and plays even for silent entities, while the game takes
        // getSoundSource(), which subclasses override, and skips silent ones.
        level.playSound(null, x, y, z, sound, SoundSource.NEUTRAL, volume, pitch);
    }

    // ---- damage ----

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Empty, so nothing is pushed apart, while the game's method moves both entities away from
     * each other.
     */
    public void push(Entity other) {
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(getDeltaMovement().add(dx, dy, dz));
    }

    /** The horizontal direction the entity faces, from its yaw. */
    public Direction getDirection() {
        return switch (Math.floorMod(Math.round(getYRot() / 90.0F), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= 140;
    }

    // ---- passengers ----

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public @Nullable Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public @Nullable LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity entity, boolean force, boolean sendEventAndTriggers) {
        // Only self and the current vehicle are refused, and force and sendEventAndTriggers are
        // ignored, with none of the game's canRide, canAddPassenger or riding-loop checks.
        if (entity == vehicle || entity == this) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = entity;
        entity.passengers.add(this);
        entity.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    // ---- removal ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    public void kill(ServerLevel level) {
        // Unlike the game's kill, no entity-die game event is sent.
        remove(RemovalReason.KILLED);
    }

    /** Marks the entity removed without the server's removal work (a client drops its copy so). */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    /**
     * Client copy: takes what the server's updates carry for its entity: synched data, position,
     * size, rotations, motion, pose, flags, name (the vehicle is seated by the client level).
     */
    public void copyServerUpdate(Entity server) {
        entityData.assignChangedFrom(server.entityData);
        x = server.x;
        y = server.y;
        z = server.z;
        dimensions = server.dimensions;
        bb = server.bb;
        pose = server.pose;
        yRot = server.yRot;
        xRot = server.xRot;
        deltaMovement = server.deltaMovement;
        onGround = server.onGround;
        invisible = server.invisible;
        shiftKeyDown = server.shiftKeyDown;
        sprinting = server.sprinting;
        remainingFireTicks = server.remainingFireTicks;
        ticksFrozen = server.ticksFrozen;
        airSupply = server.airSupply;
        customName = server.customName;
    }

    // ---- save / load ----

    public void saveWithoutId(ValueOutput output) {
        // Writes flat X, Y and Z keys and a string UUID, not the game's Pos, Motion and Rotation
        // lists or int-array UUID, so the two layouts do not match.
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putString("UUID", uuid.toString());
        if (customName != null) output.putString("CustomName", customName.getString());
        output.putString("Tags", String.join("\n", tags));
        writeAttachments(output);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", x), input.getDoubleOr("Y", y), input.getDoubleOr("Z", z));
        setYRot(input.getFloatOr("YRot", yRot));
        setXRot(input.getFloatOr("XRot", xRot));
        input.getString("UUID").ifPresent(s -> this.uuid = UUID.fromString(s));
        // The name returns as literal text from its plain string, losing the style or translation
        // the game keeps.
        input.getString("CustomName").ifPresent(s -> this.customName = Component.literal(s));
        tags.clear();
        input.getString("Tags").ifPresent(s -> {
            // A tag holding a newline splits into several here, while the game saves tags as a
            // list.
            for (String t : s.split("\n")) if (!t.isEmpty()) tags.add(t);
        });
        readAttachments(input);
        readAdditionalSaveData(input);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
