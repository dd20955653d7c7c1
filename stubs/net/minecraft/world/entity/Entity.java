// Stand-in for Minecraft's Entity: a thing in a level with position, rotation, UUID and NeoForge's persistent data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private boolean noGravity;
    public boolean noPhysics;
    public int tickCount;
    public boolean hurtMarked;
    private CompoundTag persistentData;
    protected final net.minecraft.network.syncher.SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    /**
     * The eye height is fixed for every entity here, while in Minecraft it comes from the entity's
     * dimensions and pose.
     */
    public float getEyeHeight() {
        return 1.62F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /**
     * partialTick is ignored here, as in getPosition and getViewVector, while Minecraft
     * interpolates between the previous and current tick's position or rotation.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2D, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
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

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getLookAngle() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    /**
     * What the eyes see within the distance: walks the blocks along the look vector in order and
     * clips the ray against each one's shape (a fluid counts as a full block when asked for).
     * A miss carries the ray's end.
     */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        // Minecraft's Entity.pick hands this to level.clip instead, where a fluid is clipped
        // against its own shape rather than a full block.
        Vec3 start = getEyePosition(partialTick);
        Vec3 ray = getViewVector(partialTick).scale(distance);
        Vec3 end = start.add(ray);
        int[] cell = {(int) Math.floor(start.x), (int) Math.floor(start.y), (int) Math.floor(start.z)};
        double[] delta = {ray.x, ray.y, ray.z};
        double[] origin = {start.x, start.y, start.z};
        // Per axis: the fraction of the ray at which it next crosses a block face, and the fraction one block takes.
        double[] next = new double[3];
        double[] step = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1D / delta[axis]);
            next[axis] = delta[axis] > 0 ? (cell[axis] + 1 - origin[axis]) / delta[axis]
                    : delta[axis] < 0 ? (cell[axis] - origin[axis]) / delta[axis] : Double.POSITIVE_INFINITY;
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            net.minecraft.world.phys.shapes.VoxelShape shape = hitFluids && !state.getFluidState().isEmpty()
                    ? net.minecraft.world.phys.shapes.Shapes.block() : state.getShape(level, pos);
            net.minecraft.world.phys.BlockHitResult hit = shape.clip(start, end, pos);
            if (hit != null) return hit;
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1D) break;
            cell[axis] += delta[axis] > 0 ? 1 : -1;
            next[axis] += step[axis];
        }
        return net.minecraft.world.phys.BlockHitResult.miss(end, Direction.getNearest(ray.x, ray.y, ray.z), BlockPos.containing(end));
    }

    /**
     * Both box sizes are fixed here, while Minecraft takes them from the entity type's dimensions.
     */
    public float getBbWidth() {
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2D;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isDescending() {
        return shiftKeyDown;
    }

    /**
     * This reads the shift key here, while Minecraft's isCrouching checks for the crouching pose.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    /**
     * Any fluid at the block position counts here, while Minecraft's isInWater reads a flag its
     * tick sets only for water.
     */
    public boolean isInWater() {
        return level != null && !level.getFluidState(blockPosition()).isEmpty();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * The source is ignored here, while Minecraft lets some sources bypass invulnerability and
     * treats a removed entity as invulnerable.
     */
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return invulnerable;
    }

    /**
     * The distance is fixed here, while Minecraft scales it by the bounding box size and the view
     * scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 64.0D * 64.0D;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        // This only sets the flag here, while Minecraft's discard goes through setRemoved, which
        // also informs the level.
        removed = true;
    }

    public void tick() {
        // tick only counts here, while in Minecraft the level advances tickCount before calling
        // tick.
        tickCount++;
    }

    /** Nothing rides here, so there is nothing to leave. */
    public void stopRiding() {
    }

    /** Falls deal no damage here, so there is no fall distance to reset. */
    public void resetFallDistance() {
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public float distanceTo(Entity other) {
        return (float) position.distanceTo(other.position);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public Component getName() {
        return getDisplayName();
    }

    public Component getDisplayName() {
        // The class's simple name is used here, while Minecraft builds the name from the custom
        // name or the entity type, styled by the team.
        return Component.literal(getClass().getSimpleName());
    }

    public void sendSystemMessage(Component message) {
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean isSpectator() {
        return false;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only UUID, position and persistent data are written here, and load reads only those,
        // while Minecraft also saves motion, rotation and more.
        tag.putUUID("UUID", uuid);
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (tag.contains("NeoForgeData", net.minecraft.nbt.Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected net.minecraft.nbt.ListTag newDoubleList(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double value : values) list.add(net.minecraft.nbt.DoubleTag.valueOf(value));
        return list;
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
