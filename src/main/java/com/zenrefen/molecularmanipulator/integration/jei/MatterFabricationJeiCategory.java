/*
 * Shows the Matter Fabrication recipes in JEI with every slot holding AE GenericStacks, so items,
 * fluids and other AE keys share one ingredient type. setRecipe numbers each side's slots with a
 * running counter and slot turns that number into a grid position, so the order of the loops sets
 * the order on screen. The recipe arrow is added separately in createRecipeExtras, between the two
 * grids.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import java.util.Arrays;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The Matter Fabrication recipes with every input and output as an AE stack: ingredients,
 * catalysts, fluid and AE inputs on the left, item, fluid and AE outputs on the right.
 */
public final class MatterFabricationJeiCategory implements IRecipeCategory<MatterFabricationRecipe> {
    public static final RecipeType<MatterFabricationRecipe> TYPE =
            new RecipeType<>(MolecularManipulator.id("matter_fabrication"), MatterFabricationRecipe.class);
    private static final int COLUMNS = 3;
    /** Three input columns, then room for the arrow. */
    private static final int OUTPUT_X = 18 * COLUMNS + 28;

    private final IDrawable icon;

    public MatterFabricationJeiCategory(IGuiHelper helper) {
        icon = helper.createDrawableItemStack(new ItemStack(ModContent.MATTER_FABRICATION_CONTROLLER.get()));
    }

    /** The AE stack renderer draws the amount itself, so JEI's item decoration is not drawn over it. */
    public static boolean rendersItemDecorations(IIngredientRenderer<?> renderer) {
        // Compares by instance, so only the one AE stack renderer matches.
        return renderer == AeStackJeiIngredient.INSTANCE;
    }

    @Override
    public RecipeType<MatterFabricationRecipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.molecularmanipulator.fabrication.jei_title");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        // 82 + 54 = 136 pixels, the output grid's right edge.
        return OUTPUT_X + 18 * COLUMNS;
    }

    @Override
    public int getHeight() {
        // Three rows of 18 pixels, so nine slots a side fit.
        return 18 * 3;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MatterFabricationRecipe recipe, IFocusGroup focuses) {
        // One counter runs through ingredients, catalysts, the fluid and the AE inputs, so they
        // fill the grid in that order with no gaps.
        int inputs = 0;
        for (MatterFabricationRecipe.Input input : recipe.ingredients()) slot(builder, RecipeIngredientRole.INPUT, 0, inputs++, stacks(input));
        for (MatterFabricationRecipe.Input catalyst : recipe.catalysts()) slot(builder, RecipeIngredientRole.CATALYST, 0, inputs++, stacks(catalyst));
        // An empty fluid gets no slot, so the next input takes its place.
        if (!recipe.fluidInput().isEmpty()) slot(builder, RecipeIngredientRole.INPUT, 0, inputs++, List.of(GenericStack.fromFluidStack(recipe.fluidInput())));
        for (GenericStack stack : recipe.aeInputs()) slot(builder, RecipeIngredientRole.INPUT, 0, inputs++, List.of(stack));
        int outputs = 0;
        for (ItemStack result : recipe.results()) slot(builder, RecipeIngredientRole.OUTPUT, OUTPUT_X, outputs++, List.of(GenericStack.fromItemStack(result)));
        if (!recipe.fluidResult().isEmpty()) slot(builder, RecipeIngredientRole.OUTPUT, OUTPUT_X, outputs++, List.of(GenericStack.fromFluidStack(recipe.fluidResult())));
        for (GenericStack stack : recipe.aeOutputs()) slot(builder, RecipeIngredientRole.OUTPUT, OUTPUT_X, outputs++, List.of(stack));
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, MatterFabricationRecipe recipe, IFocusGroup focuses) {
        // Three pixels past the 54-pixel input grid, on the second row at y 18.
        builder.addRecipeArrow().setPosition(18 * COLUMNS + 3, 18);
    }

    /** The index-th slot of a side, row by row. */
    private static void slot(IRecipeLayoutBuilder builder, RecipeIngredientRole role, int left, int index, List<GenericStack> stacks) {
        // Index fills columns before rows: output index 4 sits at x 82 + 1 * 18 = 100 and y 1 * 18
        // = 18.
        builder.addSlot(role, left + index % COLUMNS * 18, index / COLUMNS * 18).setStandardSlotBackground()
                .addIngredients(AeStackJeiIngredient.TYPE, stacks);
    }

    /** Each item the ingredient accepts, in the count the row needs. */
    private static List<GenericStack> stacks(MatterFabricationRecipe.Input input) {
        // One stack per item the ingredient matches, each with the row's count; an ingredient that
        // matches nothing gives an empty slot.
        return Arrays.stream(input.ingredient().getItems()).map(item -> new GenericStack(AEItemKey.of(item), input.count())).toList();
    }
}
