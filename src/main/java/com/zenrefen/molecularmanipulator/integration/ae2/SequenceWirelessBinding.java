/*
 * Names one wireless hub by dimension, block position and hub id, stores that as NBT, and finds
 * the live hub again on a server.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public record SequenceWirelessBinding(GlobalPos target, UUID hubId) {
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putString("dimension", target.dimension().location().toString());
		// The position is packed into a single long.
		tag.putLong("pos", target.pos().asLong());
		tag.putUUID("hub", hubId);
		return tag;
	}

	@Nullable
	public static SequenceWirelessBinding load(@Nullable CompoundTag tag) {
		// A missing hub id, a missing position or a dimension that does not parse gives null,
		// never a partial binding.
		if (tag == null || !tag.hasUUID("hub") || !tag.contains("pos", Tag.TAG_LONG)) {
			return null;
		}
		ResourceLocation dimension = ResourceLocation
				.tryParse(tag.getString("dimension"));
		if (dimension == null) {
			return null;
		}
		return new SequenceWirelessBinding(
				GlobalPos.of(
						ResourceKey.create(Registries.DIMENSION, dimension),
						BlockPos.of(tag.getLong("pos"))),
				tag.getUUID("hub"));
	}

	@Nullable
	public SequenceWirelessHubBlockEntity resolve(MinecraftServer server) {
		// Resolution never loads chunks. Because the hub id must match, a different hub later
		// placed at the same position is rejected.
		ServerLevel level = server.getLevel(target.dimension());
		if (level == null || !level.hasChunkAt(target.pos())
				|| !(level.getBlockEntity(target.pos())
						instanceof SequenceWirelessHubBlockEntity hub)
				|| hub.isRemoved()
				|| !hub.getHubId().equals(hubId)) {
			return null;
		}
		return hub;
	}

	public String describe() {
		// Example: a hub in minecraft:overworld at 10, 64, -3 is described as "minecraft:overworld
		// @ 10, 64, -3".
		return target.dimension().location() + " @ "
				+ target.pos().toShortString();
	}
}
