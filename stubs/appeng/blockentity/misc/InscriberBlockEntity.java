// Stand-in for AE2's InscriberBlockEntity: a grid machine with top, middle, bottom and output slots that presses its task's output.
package appeng.blockentity.misc;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEBlockEntities;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class InscriberBlockEntity extends AENetworkedBlockEntity {
    private final AppEngInternalInventory inv = new AppEngInternalInventory(4);
    private InscriberRecipe cachedTask;

    public InscriberBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.INSCRIBER, pos, state);
    }

    @Nullable
    public InscriberRecipe getTask() {
        if (cachedTask == null && level != null) {
            cachedTask = InscriberRecipes.findRecipe(level, inv.getStackInSlot(1), inv.getStackInSlot(0), inv.getStackInSlot(2), true);
        }
        return cachedTask;
    }

    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(1, 20, getTask() == null, 1);
    }

    /** Presses the task once the output slot is free: the middle item is used up, the presses stay. */
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        InscriberRecipe task = getTask();
        // This stub presses in a single tick with no power or progress, and always keeps the
        // presses; AE2's inscriber draws power over many ticks and uses up the presses for
        // press-type recipes.
        if (task == null || !inv.getStackInSlot(3).isEmpty()) return TickRateModulation.SLEEP;
        ItemStack output = task.assemble(CraftingInput.of(3, 1, java.util.List.of(inv.getStackInSlot(0), inv.getStackInSlot(1), inv.getStackInSlot(2))),
                level.registryAccess());
        inv.getStackInSlot(1).shrink(1);
        inv.setItemDirect(3, output);
        cachedTask = null;
        return TickRateModulation.FASTER;
    }
}
