/*
 * Holds a ghost preview of planned block placements and shrinks it as the world catches up.
 * replace maps each position to its planned state, grows one bounding box over every placement,
 * and turns each non-air or conflicting placement into a ghost block whose connection masks are
 * computed against that planned map. advance drops the blocks the caller reports as built, and
 * blocks() returns an immutable snapshot that is rebuilt only when the list changes.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.client.render.ctm.MatterConnectedModel;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class StarChartProjection {
	private final List<SectionedGhostPreviewRenderer.GhostBlock> remaining = new ArrayList<>();
	private List<SectionedGhostPreviewRenderer.GhostBlock> visible = List.of();
	/**
	 * Stays null until replace sees a placement, so it is null for an empty list; air placements
	 * widen it even though they are not drawn.
	 */
	private AABB bounds;
	private final Connections connections;

	StarChartProjection() {
		this(MatterConnectedModel::connectionMasks);
	}

	StarChartProjection(Connections connections) {
		this.connections = connections;
	}

	void replace(List<BuildingPayloads.Placement> placements) {
		remaining.clear();
		bounds = null;
		var planned = new HashMap<BlockPos, BlockState>();
		for (var placement : placements) {
			// A later placement at the same position overwrites an earlier one here, so both of
			// those entries get the last state in the second loop.
			planned.put(placement.position(), Block.stateById(placement.state()));
			var box = new AABB(placement.position());
			bounds = bounds == null ? box : bounds.minmax(box);
		}
		for (var placement : placements) {
			var state = planned.get(placement.position());
			if (state.isAir() && !placement.conflict()) continue;
			remaining.add(new SectionedGhostPreviewRenderer.GhostBlock(placement.position(), state,
				placement.conflict(), connections.masks(pos -> planned.getOrDefault(pos, Blocks.AIR.defaultBlockState()), placement.position(), state)));
		}
		// The copy keeps callers holding blocks() unaffected by later removals from remaining.
		visible = List.copyOf(remaining);
	}

	boolean advance(BiPredicate<BlockPos, BlockState> built) {
		// When nothing matches, false is returned and the old snapshot is kept, so the caller can
		// tell the list did not change.
		if (!remaining.removeIf(block -> built.test(block.pos(), block.expectedState()))) return false;
		visible = List.copyOf(remaining);
		return true;
	}

	List<SectionedGhostPreviewRenderer.GhostBlock> blocks() {
		return visible;
	}

	AABB bounds() {
		return bounds;
	}

	void clear() {
		remaining.clear();
		visible = List.of();
		bounds = null;
	}

	@FunctionalInterface
	interface Connections {
		long masks(Function<BlockPos, BlockState> stateLookup, BlockPos pos, BlockState state);
	}
}
