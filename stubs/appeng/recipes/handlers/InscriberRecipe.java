// Stand-in for AE2's InscriberRecipe: an inscriber recipe: a middle input between optional top and bottom presses makes an output.
package appeng.recipes.handlers;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class InscriberRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<InscriberRecipe> TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("ae2", "inscriber"));
    private final Ingredient middleInput;
    private final ItemStack output;
    private final Ingredient topOptional;
    private final Ingredient bottomOptional;

    public InscriberRecipe(Ingredient middleInput, ItemStack output, Ingredient topOptional, Ingredient bottomOptional) {
        this.middleInput = middleInput;
        this.output = output;
        this.topOptional = topOptional;
        this.bottomOptional = bottomOptional;
    }

    /** The input holds the top press, the middle item and the bottom press, in that order. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        return input.size() == 3 && middleInput.test(input.getItem(1))
                && (topOptional.isEmpty() ? input.getItem(0).isEmpty() : topOptional.test(input.getItem(0)))
                && (bottomOptional.isEmpty() ? input.getItem(2).isEmpty() : bottomOptional.test(input.getItem(2)));
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    /** The stand-in loads no inscriber recipes from data packs, so it has no serializer for them. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        throw new UnsupportedOperationException("The stand-in has no inscriber recipe serializer");
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
