// Stand-in for Minecraft's CrafterBlock: on a pulse, crafts its grid's recipe, uses up one of each item and drops the result.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlock extends Block {
    public CrafterBlock(Properties properties) {
        super(properties);
    }

    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(Level level, CraftingInput input) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    protected void dispenseFrom(BlockState state, ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        CraftingInput input = crafter.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = getPotentialResults(level, input);
        if (recipe.isEmpty()) return;
        ItemStack result = recipe.get().value().assemble(input, level.registryAccess());
        // Shrinks each slot by one and returns no remainders such as empty buckets, whereas
        // Minecraft's crafter also hands out remainders and inserts into a facing container when
        // there is one.
        for (ItemStack stack : crafter.getItems()) stack.shrink(1);
        crafter.setChanged();
        Block.popResource(level, pos, result);
    }
}
