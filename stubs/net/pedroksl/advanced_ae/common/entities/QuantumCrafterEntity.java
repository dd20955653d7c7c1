// Stand-in for Advanced AE's QuantumCrafterEntity: a grid machine that crafts its jobs' patterns from what it holds.
package net.pedroksl.advanced_ae.common.entities;

import appeng.api.stacks.KeyCounter;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.crafting.pattern.AECraftingPattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class QuantumCrafterEntity extends AENetworkedBlockEntity {
    private final KeyCounter stored = new KeyCounter();

    public QuantumCrafterEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A job: the pattern to craft. */
    public static class CraftingJob {
        public AECraftingPattern pattern;
    }

    /** How many crafts of the job's pattern the held stock covers, input by input; none without a pattern. */
    private long maximumCraftableAmount(CraftingJob job) {
        if (job.pattern == null) return 0;
        long crafts = Long.MAX_VALUE;
        for (var input : job.pattern.getInputs()) {
            long held = 0;
            for (var possible : input.getPossibleInputs()) held += stored.get(possible.what());
            crafts = Math.min(crafts, held / input.getMultiplier());
        }
        return crafts;
    }

    /** Takes one craft's inputs from the held stock and adds its outputs. */
    private void performCraft(CraftingJob job) {
        if (job.pattern == null || maximumCraftableAmount(job) < 1) return;
        for (var input : job.pattern.getInputs()) {
            long needed = input.getMultiplier();
            for (var possible : input.getPossibleInputs()) {
                long taken = Math.min(needed, stored.get(possible.what()));
                stored.remove(possible.what(), taken);
                needed -= taken;
            }
        }
        for (var output : job.pattern.getOutputs()) stored.add(output.what(), output.amount());
    }
}
