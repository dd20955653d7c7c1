// Stand-in for Minecraft's StructureTemplate: a saved box of blocks, block entities and entities, placed into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** A block of the template: its position in the template, state and block-entity data (or null). */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** An entity of the template: its position, block position and saved data. */
    public record StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
    }

    public Vec3i getSize() {
        return size;
    }

    /**
     * Reads the saved form: size, a palette of block states, blocks naming a palette index, and
     * entities. Positions the blocks leave out are not placed.
     */
    public void load(CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        // Only the single palette list is read; Minecraft also reads a palettes list of
        // alternatives and picks one at random for each placement.
        List<BlockState> palette = new ArrayList<>();
        for (Tag state : tag.getList("palette", Tag.TAG_COMPOUND)) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) state));
        }
        for (Tag entry : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    palette.get(block.getInt("state")), block.contains("nbt") ? block.getCompound("nbt") : null));
        }
        for (Tag entry : tag.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag entity = (CompoundTag) entry;
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE);
            ListTag blockPos = entity.getList("blockPos", Tag.TAG_INT);
            entities.add(new StructureEntityInfo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)),
                    new BlockPos(blockPos.getInt(0), blockPos.getInt(1), blockPos.getInt(2)), entity.getCompound("nbt")));
        }
    }

    /** The box the template covers when placed at the position with the settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos position) {
        BlockPos far = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), settings).offset(position);
        BlockPos near = transform(BlockPos.ZERO, settings).offset(position);
        return new BoundingBox(near.getX(), near.getY(), near.getZ(), far.getX(), far.getY(), far.getZ());
    }

    /** The template's blocks of the given block, at their world positions. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                found.add(new StructureBlockInfo(transform(info.pos(), settings).offset(offset), info.state(), info.nbt()));
            }
        }
        return found;
    }

    /**
     * Places the blocks, with their block entities' data, and unless the settings ignore them the
     * entities, turned by the settings and clipped to their box. False when there is nothing to
     * place.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        // Minecraft also returns false when any dimension of the size is below one; the size is
        // not checked here.
        if (blocks.isEmpty() && (settings.isIgnoreEntities() || entities.isEmpty())) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : blocks) {
            BlockPos at = transform(info.pos(), settings).offset(offset);
            if (box != null && !box.isInside(at)) continue;
            // Minecraft runs the settings' processors on each block first and updates neighbouring
            // shapes after placing; nothing like that happens here.
            BlockState state = info.state().rotate(settings.getRotation());
            level.setBlock(at, state, flags);
            if (info.nbt() != null && state.hasBlockEntity()) {
                // The block entity is loaded with its data before it joins the level, so it readies
                // with that data.
                CompoundTag data = info.nbt().copy();
                data.putInt("x", at.getX());
                data.putInt("y", at.getY());
                data.putInt("z", at.getZ());
                // Minecraft instead loads the data into the block entity the level made when the
                // block was set.
                BlockEntity loaded = BlockEntity.loadStatic(at, state, data, level.getLevel().registryAccess());
                if (loaded != null) level.getLevel().setBlockEntity(loaded);
            }
        }
        if (settings.isIgnoreEntities()) return true;
        for (StructureEntityInfo info : entities) {
            BlockPos at = transform(info.blockPos(), settings).offset(offset);
            if (box != null && !box.isInside(at)) continue;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(info.nbt().getString("id")));
            Entity entity = type == null ? null : type.create(level.getLevel());
            if (entity == null) continue;
            // The data is loaded as saved, UUID included, where Minecraft drops the UUID so each
            // placement gets a new entity; passengers are not added as Minecraft's
            // addFreshEntityWithPassengers does.
            entity.load(info.nbt());
            Vec3 position = transform(info.pos(), settings).add(offset.getX(), offset.getY(), offset.getZ());
            entity.moveTo(position.x, position.y, position.z, entity.getYRot() + 90.0F * turns(settings.getRotation()), entity.getXRot());
            level.getLevel().addFreshEntity(entity);
        }
        return true;
    }

    private static int turns(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
    }

    /** Turns a template position about the pivot; a clockwise quarter turn maps x,z to -z,x. */
    private static BlockPos transform(BlockPos pos, StructurePlaceSettings settings) {
        BlockPos pivot = settings.getRotationPivot();
        int x = pos.getX() - pivot.getX();
        int z = pos.getZ() - pivot.getZ();
        for (int turn = 0; turn < turns(settings.getRotation()); turn++) {
            int previous = x;
            x = -z;
            z = previous;
        }
        return new BlockPos(pivot.getX() + x, pos.getY(), pivot.getZ() + z);
    }

    /** Turns a point as its block turns: about the pivot block's centre. */
    private static Vec3 transform(Vec3 pos, StructurePlaceSettings settings) {
        BlockPos pivot = settings.getRotationPivot();
        double x = pos.x - pivot.getX() - 0.5D;
        double z = pos.z - pivot.getZ() - 0.5D;
        for (int turn = 0; turn < turns(settings.getRotation()); turn++) {
            double previous = x;
            x = -z;
            z = previous;
        }
        return new Vec3(pivot.getX() + 0.5D + x, pos.y, pivot.getZ() + 0.5D + z);
    }
}
