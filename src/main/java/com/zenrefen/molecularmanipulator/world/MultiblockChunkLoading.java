/*
 * Tracks, per server level and core position, which chunks have been ticketed. On each call it
 * adds or removes region tickets so they match the chunks the core asks for now. Tickets carry the
 * core's position as their value, so two cores can ticket the same chunk independently.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.config.ModConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds chunk tickets for the chunks a multiblock needs, while multiblock chunk loading is on. Each
 * call brings the tickets of one core in line with the chunks it names now.
 */
public final class MultiblockChunkLoading {
	private static final TicketType<BlockPos> TICKET = TicketType.create("molecularmanipulator_multiblock", BlockPos::compareTo);
	/** The chunks ticketed for each core position, per level; weak keys drop a level that is gone. */
	private static final Map<ServerLevel, Map<BlockPos, Set<ChunkPos>>> TICKETED = new WeakHashMap<>();

	private MultiblockChunkLoading() {
	}

	public static void maintain(StarComputationEngineCoreBlockEntity core) {
		if (!(core.getLevel() instanceof ServerLevel level)) return;
		// The cleanup below leaves positions in unloaded chunks alone, since their block entity
		// cannot be checked, and release always returns true so removeIf drops each entry it
		// frees.
		Map<BlockPos, Set<ChunkPos>> cores = TICKETED.computeIfAbsent(level, ignored -> new HashMap<>());
		// Cores no longer at their position release what they held.
		cores.keySet().removeIf(pos -> !pos.equals(core.getBlockPos()) && level.hasChunkAt(pos)
				&& !(level.getBlockEntity(pos) instanceof StarComputationEngineCoreBlockEntity) && release(level, pos, cores.get(pos)));
		// Turning the config off or removing the core makes wanted empty, so every ticket this
		// core holds is removed and its entry dropped below.
		Set<ChunkPos> wanted = ModConfig.FORCE_LOAD_CHUNKS.get() && !core.isRemoved() ? core.getChunkLoadingChunks() : Set.of();
		Set<ChunkPos> held = cores.getOrDefault(core.getBlockPos(), Set.of());
		// Only the difference is applied: chunks in both sets keep their existing ticket rather
		// than being removed and re-added.
		for (ChunkPos chunk : held) {
			if (!wanted.contains(chunk)) level.getChunkSource().removeRegionTicket(TICKET, chunk, 0, core.getBlockPos());
		}
		for (ChunkPos chunk : wanted) {
			if (!held.contains(chunk)) level.getChunkSource().addRegionTicket(TICKET, chunk, 0, core.getBlockPos());
		}
		// Set.copyOf stores a snapshot, so later changes to the set the core returned do not alter
		// what is recorded as held.
		if (wanted.isEmpty()) cores.remove(core.getBlockPos());
		else cores.put(core.getBlockPos(), Set.copyOf(wanted));
	}

	private static boolean release(ServerLevel level, BlockPos core, Set<ChunkPos> chunks) {
		for (ChunkPos chunk : chunks) level.getChunkSource().removeRegionTicket(TICKET, chunk, 0, core);
		return true;
	}
}
