/*
 * Appends the current recipe's lock lines to tooltips of output slots in JEI recipe layouts. Two
 * injections aim at different tooltip methods of RecipeSlot. Each one is optional by itself
 * (require = 0), but the group's min = 1 and max = 1 demand that exactly one of them applies.
 * Slots with any other role get no extra lines.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.client.RecipeLockTooltips;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mezz.jei.library.gui.ingredients.RecipeSlot", remap = false)
public abstract class JeiRecipeLockSlotMixin {

    @Group(name = "molecularmanipulator$researchTooltip", min = 1, max = 1)
    @Inject(method = "getTooltip(Lmezz/jei/api/gui/builder/ITooltipBuilder;Lmezz/jei/api/ingredients/ITypedIngredient;)V",
            at = @At("TAIL"),
            require = 0)
    private void molecularmanipulator$researchRequirements(
            final ITooltipBuilder tooltip,
            final ITypedIngredient<?> ingredient,
            final CallbackInfo callback) {
        // The role is read by casting this mixin to IRecipeSlotView, and only OUTPUT slots get
        // lock lines.
        if (((IRecipeSlotView) this).getRole() == RecipeIngredientRole.OUTPUT) {
            RecipeLockTooltips.appendCurrentRecipe(tooltip::add);
        }
    }

    /**
     * Alternative target for the same group. It is injected at the end of addTooltip, so the lines
     * follow whatever the slot has already added.
     */
    @Group(name = "molecularmanipulator$researchTooltip", min = 1, max = 1)
    @Inject(method = "addTooltip(Lmezz/jei/api/gui/builder/ITooltipBuilder;)V",
            at = @At("TAIL"),
            require = 0)
    private void molecularmanipulator$researchRequirementsAfterCallbacks(
            final ITooltipBuilder tooltip,
            final CallbackInfo callback) {
        if (((IRecipeSlotView) this).getRole() == RecipeIngredientRole.OUTPUT) {
            RecipeLockTooltips.appendCurrentRecipe(tooltip::add);
        }
    }
}
