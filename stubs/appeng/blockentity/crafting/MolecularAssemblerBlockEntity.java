// Stand-in for AE2's MolecularAssemblerBlockEntity: a grid machine that takes one pushed pattern's inputs into its grid and crafts them into slot 9.
package appeng.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.grid.AENetworkedInvBlockEntity;
import appeng.util.inv.AppEngInternalInventory;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MolecularAssemblerBlockEntity extends AENetworkedInvBlockEntity {
    private final AppEngInternalInventory gridInv = new AppEngInternalInventory(10);
    private final AppEngInternalInventory patternInv = new AppEngInternalInventory(1);
    private IMolecularAssemblerSupportedPattern myPlan;
    private ItemStack myPattern = ItemStack.EMPTY;
    private boolean isAwake;

    public MolecularAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Takes a pattern it can craft while idle, its inputs going into the grid slot by slot. */
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs, Direction side) {
        // This stub takes a pattern whenever no plan is set; AE2's assembler also needs its grid
        // and pattern slot to be empty, so it refuses while an output still waits in slot 9.
        if (myPlan != null || !(pattern instanceof IMolecularAssemblerSupportedPattern supported) || inputs.length > 9) return false;
        for (int slot = 0; slot < inputs.length; slot++) {
            for (Object2LongMap.Entry<AEKey> input : inputs[slot]) {
                if (input.getKey() instanceof AEItemKey item) gridInv.setItemDirect(slot, item.toStack((int) input.getLongValue()));
            }
        }
        myPlan = supported;
        isAwake = true;
        saveChanges();
        return true;
    }

    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        if (myPlan == null || !isAwake || !gridInv.getStackInSlot(9).isEmpty()) return TickRateModulation.SLEEP;
        java.util.List<ItemStack> grid = new java.util.ArrayList<>();
        for (int slot = 0; slot < 9; slot++) grid.add(gridInv.getStackInSlot(slot));
        // Here the craft finishes in a single tick and the result stays in slot 9; AE2's assembler
        // builds up progress over several ticks, sped by acceleration cards, and pushes the result
        // out to a neighbour.
        ItemStack output = myPlan.assemble(CraftingInput.of(3, 3, grid), level);
        for (int slot = 0; slot < 9; slot++) gridInv.setItemDirect(slot, ItemStack.EMPTY);
        gridInv.setItemDirect(9, output);
        myPlan = null;
        isAwake = false;
        saveChanges();
        return TickRateModulation.SLEEP;
    }

    /** The plan of the pattern held in the pattern slot, if it is one the assembler can craft. */
    private void recalculatePlan() {
        myPattern = patternInv.getStackInSlot(0);
        myPlan = !myPattern.isEmpty() && level != null
                && PatternDetailsHelper.decodePattern(myPattern, level) instanceof IMolecularAssemblerSupportedPattern plan ? plan : null;
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        gridInv.writeToNBT(data, "gridInv", registries);
        patternInv.writeToNBT(data, "patternInv", registries);
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        gridInv.readFromNBT(data, "gridInv", registries);
        patternInv.readFromNBT(data, "patternInv", registries);
        recalculatePlan();
    }
}
