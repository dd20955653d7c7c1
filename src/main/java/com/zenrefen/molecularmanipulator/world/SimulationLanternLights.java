/*
 * Keeps a per-level set of lantern block positions and answers whether a point is lit by a
 * lantern. add and remove maintain the sets. illuminates scans them, confirming that each nearby
 * loaded position still holds a lit lantern block, and then checks players carrying a lit lantern.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.block.SimulationLanternBlock;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Tracks the positions of simulation lantern blocks per level. */
public final class SimulationLanternLights {
    public static final float LIGHT_RADIUS = 10F;
    /**
     * Weak level keys drop the set once its level is no longer referenced. Concurrent sets let
     * positions be iterated while add and remove change them.
     */
    private static final Map<Level, Set<BlockPos>> LOADED = new WeakHashMap<>();
    private SimulationLanternLights() {}

    /**
     * Stores an immutable copy, so a mutable position passed in cannot change the entry later.
     */
    public static synchronized void add(Level level, BlockPos pos) { LOADED.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet()).add(pos.immutable()); }
    public static synchronized void remove(Level level, BlockPos pos) { Set<BlockPos> positions = LOADED.get(level); if (positions != null) positions.remove(pos); }
    /**
     * Returns the stored set itself, not a snapshot.
     */
    public static synchronized Collection<BlockPos> positions(Level level) { return LOADED.getOrDefault(level, Set.of()); }

    /** True when a lit lantern block or a player holding a lit lantern is within LIGHT_RADIUS of the observer. */
    public static boolean illuminates(Level level, Vec3 observer) {
        // Squared distances avoid square roots; with radius 10 the limit is 100.
        double radiusSqr = LIGHT_RADIUS * LIGHT_RADIUS;
        for (BlockPos pos : positions(level)) {
            if (observer.distanceToSqr(Vec3.atCenterOf(pos)) > radiusSqr || !level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Entries whose block is no longer a lantern are skipped, not removed.
            if (state.getBlock() instanceof SimulationLanternBlock && state.getValue(SimulationLanternBlock.LIT)) return true;
        }
        for (Player carrier : level.players()) {
            // Carriers are measured one block above their feet.
            if (!carrier.isRemoved() && observer.distanceToSqr(carrier.position().add(0, 1, 0)) <= radiusSqr
                    && LanternSimulation.heldHand(carrier, true) != null) return true;
        }
        return false;
    }
}
