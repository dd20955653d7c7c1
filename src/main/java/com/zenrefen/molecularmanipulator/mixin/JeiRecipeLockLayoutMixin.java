/*
 * Adds recipe-lock lines to JEI recipe tooltips. drawOverlays is wrapped so that
 * RecipeLockTooltips holds a context for its whole run, built from the current recipe and its
 * registry name in the category. Try-with-resources closes that context even if drawing throws.
 * The category's getTooltip call, inside drawOverlays or getRecipeTooltip, is also wrapped so the
 * current recipe's lock lines are added after the category's own tooltip.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.client.RecipeLockTooltips;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "mezz.jei.library.gui.recipes.RecipeLayout", remap = false)
public abstract class JeiRecipeLockLayoutMixin<R> {

    @Shadow
    public abstract IRecipeCategory<R> getRecipeCategory();

    @Shadow
    public abstract R getRecipe();

    @WrapMethod(method = "drawOverlays")
    private void molecularmanipulator$recipeTooltipContext(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final Operation<Void> original) {
        // The recipe is read once, so the registry name and the context both refer to the same
        // object.
        R recipe = getRecipe();
        try (var ignored = RecipeLockTooltips.recipeContext(getRecipeCategory().getRegistryName(recipe), recipe)) {
            original.call(graphics, mouseX, mouseY);
        }
    }

    /**
     * Wrapping the call instead of replacing it keeps the category's own tooltip content intact.
     */
    @WrapOperation(method = {"drawOverlays", "getRecipeTooltip"}, allow = 1, at = @At(value = "INVOKE",
            target = "Lmezz/jei/api/recipe/category/IRecipeCategory;getTooltip(Lmezz/jei/api/gui/builder/ITooltipBuilder;Ljava/lang/Object;Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;DD)V"))
    private void molecularmanipulator$recipeBackgroundTooltip(
            final IRecipeCategory<R> category,
            final ITooltipBuilder tooltip,
            final R recipe,
            final IRecipeSlotsView slots,
            final double mouseX,
            final double mouseY,
            final Operation<Void> original) {
        original.call(category, tooltip, recipe, slots, mouseX, mouseY);
        // Added after the original call, so the lock lines come after everything the category
        // added.
        RecipeLockTooltips.appendCurrentRecipe(tooltip::add);
    }
}
