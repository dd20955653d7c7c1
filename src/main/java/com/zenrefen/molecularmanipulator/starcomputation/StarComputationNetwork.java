/*
 * Picks the engine core whose benefits apply to an AE2 grid and merges research unlocks across
 * cores. Only cores that are not removed, are formed and have an active main node count. forGrid
 * takes the core chosen by best() and charges its overclock for the tick, falling back to NONE
 * when the grid is null or no core qualifies. researchIds and unlockMask use the same filter but
 * combine the data of every qualifying core instead of picking one.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import appeng.api.networking.IGrid;

import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class StarComputationNetwork {
    private StarComputationNetwork() {
    }

    @Nullable
    public static StarComputationEngineCoreBlockEntity best(@Nullable IGrid grid) {
        if (grid == null) return null;
        StarComputationEngineCoreBlockEntity best = null;
        for (var engine : grid.getMachines(StarComputationEngineCoreBlockEntity.class)) {
            if (!engine.isRemoved() && engine.isFormed() && engine.getMainNode().isActive()
                    && (best == null || compare(engine, best) > 0)) best = engine;
        }
        return best;
    }

    // Higher level wins, then overclocked, then the lower packed position
    private static int compare(StarComputationEngineCoreBlockEntity a, StarComputationEngineCoreBlockEntity b) {
        int level = Integer.compare(a.getBenefits().level(), b.getBenefits().level());
        if (level != 0) return level;
        int overclock = Boolean.compare(a.isOverclocked(), b.isOverclocked());
        if (overclock != 0) return overclock;
        // The arguments are swapped so the smaller asLong value compares greater: of positions
        // packing to 5 and 9, the one at 5 wins.
        return Long.compare(b.getBlockPos().asLong(), a.getBlockPos().asLong());
    }

    public static StarComputationBenefits forGrid(@Nullable IGrid grid) {
        var engine = best(grid);
        if (engine == null) return StarComputationBenefits.NONE;
        // Using the engine's benefits pays its overclock cost for the current tick
        engine.payOverclockForCurrentTick();
        return engine.getBenefits();
    }

    public static Set<ResourceLocation> researchIds(@Nullable IGrid grid) {
        if (grid == null) return Set.of();
        var unlocked = new HashSet<ResourceLocation>();
        for (var engine : grid.getMachines(StarComputationEngineCoreBlockEntity.class)) {
            if (!engine.isRemoved() && engine.isFormed() && engine.getMainNode().isActive()) {
                unlocked.addAll(engine.getUnlockedResearchIds());
            }
        }
        // Returns an immutable copy, which is empty when no core qualifies.
        return Set.copyOf(unlocked);
    }

    public static int unlockMask(@Nullable IGrid grid) {
        if (grid == null) return 0;
        int mask = 0;
        for (var engine : grid.getMachines(StarComputationEngineCoreBlockEntity.class)) {
            if (!engine.isRemoved() && engine.isFormed() && engine.getMainNode().isActive()) {
                // Bits are OR-ed: masks 0b01 and 0b10 give 0b11, so a bit unlocked by any core is
                // unlocked for the grid.
                mask |= engine.getUnlockMask();
            }
        }
        return mask;
    }
}
