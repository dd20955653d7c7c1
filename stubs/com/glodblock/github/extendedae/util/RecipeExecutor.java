// Stand-in for ExtendedAE's RecipeExecutor: runs a machine's recipe: finds it, advances its progress by the speed, and searches again once it is done.
package com.glodblock.github.extendedae.util;

import appeng.api.networking.ticking.TickRateModulation;

import com.glodblock.github.extendedae.api.IRecipeMachine;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public class RecipeExecutor<I extends RecipeInput, R extends Recipe<I>> {
    private static final int DONE = 100;
    private final IRecipeMachine<I, R> machine;
    private int progress;

    public RecipeExecutor(IRecipeMachine<I, R> machine) {
        this.machine = machine;
    }

    /**
     * usePower is ignored and a finished run yields nothing; ExtendedAE's executor draws power and
     * produces the recipe's output.
     */
    public TickRateModulation execute(int speed, boolean usePower) {
        var context = machine.getContext();
        if (context.currentRecipe == null && !context.stuck) context.findRecipe();
        if (context.currentRecipe == null) {
            machine.setWorking(false);
            return TickRateModulation.SLEEP;
        }
        machine.setWorking(true);
        progress = Math.min(DONE, progress + speed);
        machine.setProgress(progress);
        if (progress == DONE) {
            progress = 0;
            context.currentRecipe = null;
        }
        return TickRateModulation.FASTER;
    }
}
