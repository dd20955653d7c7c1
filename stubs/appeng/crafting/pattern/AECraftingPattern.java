// Stand-in for AE2's AECraftingPattern: a crafting pattern, one input per ingredient of its recipe, the recipe's result as output, assembled by its recipe.
package appeng.crafting.pattern;

import java.util.Arrays;
import java.util.List;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class AECraftingPattern implements IMolecularAssemblerSupportedPattern {
    private final AEItemKey definition;
    private final CraftingRecipe recipe;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public AECraftingPattern(AEItemKey definition, CraftingRecipe recipe, HolderLookup.Provider registries) {
        this.definition = definition;
        this.recipe = recipe;
        this.inputs = recipe.getIngredients().stream().filter(ingredient -> !ingredient.isEmpty()).map(Input::new)
                .toArray(IInput[]::new);
        this.outputs = List.of(GenericStack.fromItemStack(recipe.getResultItem(registries)));
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    @Override
    public ItemStack assemble(CraftingInput input, Level level) {
        return recipe.assemble(input, level.registryAccess());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AECraftingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    /** One item of any the ingredient accepts. */
    private record Input(Ingredient ingredient) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            // Every item the ingredient lists is offered here, so any of them may be pushed; AE2
            // offers only the encoded item unless the pattern allows substitution.
            return Arrays.stream(ingredient.getItems()).map(stack -> new GenericStack(AEItemKey.of(stack), 1))
                    .toArray(GenericStack[]::new);
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return input instanceof AEItemKey item && ingredient.test(item.toStack());
        }

        /** The stand-in's items leave nothing behind in the crafting grid. */
        @Override
        @Nullable
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
