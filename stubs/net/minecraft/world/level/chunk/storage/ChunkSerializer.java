// Stand-in for Minecraft's ChunkSerializer: writes a chunk's block states and block entities to NBT.
package net.minecraft.world.level.chunk.storage;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        // Fixed data version and a flat blocks list, unlike Minecraft, which writes the running
        // game's data version and per-section palettes under sections.
        tag.putInt("DataVersion", 3955);
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> entry : chunk.blockStates().entrySet()) {
            CompoundTag block = NbtUtils.writeBlockState(entry.getValue());
            block.put("pos", NbtUtils.writeBlockPos(BlockPos.of(entry.getKey())));
            blocks.add(block);
        }
        tag.put("blocks", blocks);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (!blockEntity.isRemoved()) blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }
}
