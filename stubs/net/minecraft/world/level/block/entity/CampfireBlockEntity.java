// Stand-in for Minecraft's CampfireBlockEntity: four cooking slots, each cooked by its campfire recipe and dropped when done.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    /** Empty while every slot is taken. */
    public Optional<RecipeHolder<CampfireCookingRecipe>> getCookableRecipe(ItemStack stack) {
        return items.stream().noneMatch(ItemStack::isEmpty) ? Optional.empty()
                : level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
    }

    public boolean placeFood(LivingEntity cook, ItemStack stack, int cookTime) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            items.set(slot, stack.split(1));
            cookingTime[slot] = cookTime;
            cookingProgress[slot] = 0;
            setChanged();
            return true;
        }
        return false;
    }

    public static void cookTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        for (int slot = 0; slot < campfire.items.size(); slot++) {
            ItemStack stack = campfire.items.get(slot);
            if (stack.isEmpty() || ++campfire.cookingProgress[slot] < campfire.cookingTime[slot]) continue;
            SingleRecipeInput input = new SingleRecipeInput(stack);
            ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level)
                    .map(recipe -> recipe.value().assemble(input, level.registryAccess())).orElse(stack);
            Block.popResource(level, pos, result);
            // No block update is sent to clients after a slot empties here, unlike Minecraft,
            // which sends one and fires a game event.
            campfire.items.set(slot, ItemStack.EMPTY);
            campfire.setChanged();
        }
    }
}
