// Stand-in for Advanced AE's ReactionChamberEntity: a grid machine whose task is the first reaction recipe its three inputs match.
package net.pedroksl.advanced_ae.common.entities;

import java.util.List;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.pedroksl.advanced_ae.recipes.ReactionChamberRecipe;

import org.jetbrains.annotations.Nullable;

public class ReactionChamberEntity extends AENetworkedBlockEntity {
    private final AppEngInternalInventory inputs = new AppEngInternalInventory(3);
    private ReactionChamberRecipe cachedTask;
    private boolean working;

    public ReactionChamberEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    @Nullable
    private ReactionChamberRecipe getTask() {
        if (this.cachedTask == null && level != null) {
            CraftingInput input = CraftingInput.of(3, 1, List.of(inputs.getStackInSlot(0), inputs.getStackInSlot(1), inputs.getStackInSlot(2)));
            cachedTask = level.getRecipeManager().getRecipeFor(ReactionChamberRecipe.TYPE, input, level).map(holder -> holder.value()).orElse(null);
        }
        return cachedTask;
    }

    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(1, 20, getTask() == null, 1);
    }

    /** Works while there is a task; the stand-in reaction yields nothing of its own. */
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        setWorking(getTask() != null);
        return working ? TickRateModulation.FASTER : TickRateModulation.SLEEP;
    }
}
