// Stand-in for ExtendedAE's InscriberThread: one pressing lane of the extended inscriber, with its top, middle, bottom and output slots.
package com.glodblock.github.extendedae.common.me;

import java.util.List;

import appeng.api.networking.ticking.TickRateModulation;
import appeng.blockentity.misc.InscriberRecipes;
import appeng.recipes.handlers.InscriberRecipe;
import appeng.util.inv.AppEngInternalInventory;

import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

import org.jetbrains.annotations.Nullable;

public class InscriberThread {
    private final TileExInscriber host;
    private final AppEngInternalInventory inv = new AppEngInternalInventory(4);
    private InscriberRecipe cachedTask;

    public InscriberThread(TileExInscriber host) {
        this.host = host;
    }

    @Nullable
    public InscriberRecipe getTask() {
        if (cachedTask == null && host.getLevel() != null) {
            cachedTask = InscriberRecipes.findRecipe(host.getLevel(), inv.getStackInSlot(1), inv.getStackInSlot(0), inv.getStackInSlot(2), true);
        }
        return cachedTask;
    }

    /** Presses the task once the output slot is free: the middle item is used up, the presses stay. */
    public TickRateModulation tick() {
        InscriberRecipe task = getTask();
        if (task == null || !inv.getStackInSlot(3).isEmpty()) return TickRateModulation.SLEEP;
        ItemStack output = task.assemble(CraftingInput.of(3, 1, List.of(inv.getStackInSlot(0), inv.getStackInSlot(1), inv.getStackInSlot(2))),
                host.getLevel().registryAccess());
        // Only the middle item is used up here, even for press-type recipes, which in AE2 also use
        // up the top and bottom items.
        inv.getStackInSlot(1).shrink(1);
        inv.setItemDirect(3, output);
        cachedTask = null;
        return TickRateModulation.FASTER;
    }
}
