// Stand-in for AE2's IngredientConverter: converts between a JEI ingredient type and AE2 generic stacks.
package appeng.api.integrations.jei;

import org.jetbrains.annotations.Nullable;

import appeng.api.stacks.GenericStack;
import mezz.jei.api.ingredients.IIngredientType;

public interface IngredientConverter<T> {
    IIngredientType<T> getIngredientType();

    @Nullable
    T getIngredientFromStack(GenericStack stack);

    @Nullable
    GenericStack getStackFromIngredient(T ingredient);
}
