/*
 * On the server, each tick looks up the block at powerPosition and copies the power interface's
 * powered state into synced data, so clients read powered() without querying the block. The offset
 * is saved only when it is non-zero, and it loads as zero when it is absent or is not three ints.
 * platform() treats a zero offset as having no platform. The entity has no physics or gravity and
 * cannot be picked, pushed, collided with or damaged.
 */
package com.zenrefen.molecularmanipulator.entity;

import com.zenrefen.molecularmanipulator.block.LabPlatformGeometry;
import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabPowerInterfaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Effects entity whose synchronized powered flag follows the power interface
 * at a stored, rotation-relative offset.
 */
public final class HighEnergyLabEffectsEntity extends Entity {
    /**
     * Synced to clients through entity data, and written only on the server in tick.
     */
    private static final EntityDataAccessor<Boolean> POWERED = SynchedEntityData.defineId(
            HighEnergyLabEffectsEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stored unrotated, and powerPosition applies the current facing on every read.
     */
    private static final EntityDataAccessor<BlockPos> POWER_OFFSET = SynchedEntityData.defineId(
            HighEnergyLabEffectsEntity.class, EntityDataSerializers.BLOCK_POS);

    public HighEnergyLabEffectsEntity(EntityType<? extends HighEnergyLabEffectsEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(POWERED, false);
        builder.define(POWER_OFFSET, BlockPos.ZERO);
    }

    public boolean powered() {
        return entityData.get(POWERED);
    }

    /** True when a non-zero power offset is stored. */
    public boolean platform() {
        return !entityData.get(POWER_OFFSET).equals(BlockPos.ZERO);
    }

    /** The power offset rotated by the entity's facing, relative to its block position. */
    public BlockPos powerPosition() {
        // The facing comes from yaw through Direction.fromYRot, and the rotated offset is added to
        // the current block position, so moving or turning the entity changes which block is
        // checked.
        return blockPosition().offset(LabPlatformGeometry.rotateOffset(entityData.get(POWER_OFFSET),
                Direction.fromYRot(getYRot())));
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            // A missing block entity or any block that is not a power interface yields false.
            entityData.set(POWERED, level().getBlockEntity(powerPosition()) instanceof
                    HighEnergyLabPowerInterfaceBlockEntity inlet && inlet.powered());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        var offset = tag.getIntArray("PowerOffset");
        // getIntArray returns an empty array when the key is missing, so saves without an offset
        // load as ZERO.
        entityData.set(POWER_OFFSET, offset.length == 3
                ? new BlockPos(offset[0], offset[1], offset[2]) : BlockPos.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        var offset = entityData.get(POWER_OFFSET);
        if (!offset.equals(BlockPos.ZERO)) {
            tag.putIntArray("PowerOffset", new int[]{offset.getX(), offset.getY(), offset.getZ()});
        }
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isInvulnerableTo(DamageSource source) { return true; }
    /**
     * The squared distance is compared, so the entity renders within 512 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 512.0D * 512.0D; }
    @Override public AABB getBoundingBoxForCulling() { return new AABB(-180, -45, -180, 180, 110, 180).move(position()); }
}
