// Stand-in for ExtendedAE's CraftingThread: one crafting lane of an extended assembler: takes a pushed pattern's inputs into its grid and crafts them into slot 9.
package com.glodblock.github.extendedae.common.me;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.util.inv.AppEngInternalInventory;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public class CraftingThread {
    private final AEBaseBlockEntity host;
    protected final AppEngInternalInventory gridInv = new AppEngInternalInventory(10);
    private final AppEngInternalInventory patternInv = new AppEngInternalInventory(1);
    protected IMolecularAssemblerSupportedPattern myPlan;
    private ItemStack myPattern = ItemStack.EMPTY;
    private boolean isAwake;

    public CraftingThread(AEBaseBlockEntity host) {
        this.host = host;
    }

    /** Takes a pattern it can craft while idle, its inputs going into the grid slot by slot. */
    public boolean acceptJob(IPatternDetails pattern, KeyCounter[] inputs, Direction side) {
        if (myPlan != null || !(pattern instanceof IMolecularAssemblerSupportedPattern supported) || inputs.length > 9) return false;
        for (int slot = 0; slot < inputs.length; slot++) {
            for (Object2LongMap.Entry<AEKey> input : inputs[slot]) {
                if (input.getKey() instanceof AEItemKey item) gridInv.setItemDirect(slot, item.toStack((int) input.getLongValue()));
            }
        }
        myPlan = supported;
        isAwake = true;
        host.saveChanges();
        return true;
    }

    /**
     * This ignores cards and elapsed and crafts in one tick, while ExtendedAE's lane builds its
     * progress over several ticks, faster with more speed cards, before it crafts.
     */
    public TickRateModulation tick(int cards, int elapsed) {
        if (myPlan == null || !isAwake || !gridInv.getStackInSlot(9).isEmpty()) return TickRateModulation.SLEEP;
        List<ItemStack> grid = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) grid.add(gridInv.getStackInSlot(slot));
        ItemStack output = assemblePattern(CraftingInput.of(3, 3, grid));
        for (int slot = 0; slot < 9; slot++) gridInv.setItemDirect(slot, ItemStack.EMPTY);
        gridInv.setItemDirect(9, output);
        myPlan = null;
        isAwake = false;
        host.saveChanges();
        return TickRateModulation.SLEEP;
    }

    private ItemStack assemblePattern(CraftingInput input) {
        return myPlan.assemble(input, host.getLevel());
    }

    /** The plan of the pattern held in the pattern slot, if it is one the lane can craft. */
    private void recalculatePlan() {
        myPattern = patternInv.getStackInSlot(0);
        myPlan = !myPattern.isEmpty() && host.getLevel() != null
                && PatternDetailsHelper.decodePattern(myPattern, host.getLevel()) instanceof IMolecularAssemblerSupportedPattern plan ? plan : null;
    }

    public CompoundTag writeNBT(HolderLookup.Provider registries) {
        CompoundTag data = new CompoundTag();
        gridInv.writeToNBT(data, "gridInv", registries);
        patternInv.writeToNBT(data, "patternInv", registries);
        return data;
    }

    public void readNBT(CompoundTag data, HolderLookup.Provider registries) {
        gridInv.readFromNBT(data, "gridInv", registries);
        patternInv.readFromNBT(data, "patternInv", registries);
        recalculatePlan();
    }
}
