// Stand-in for JEI's RecipeSlot: one slot of a shown recipe, its role and its tooltip lines.
package mezz.jei.library.gui.ingredients;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.network.chat.Component;

public class RecipeSlot implements IRecipeSlotView {
    private final RecipeIngredientRole role;
    private final Component name;

    public RecipeSlot(RecipeIngredientRole role, Component name) {
        this.role = role;
        this.name = name;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    public void addTooltip(ITooltipBuilder tooltip) {
        tooltip.add(name);
    }
}
