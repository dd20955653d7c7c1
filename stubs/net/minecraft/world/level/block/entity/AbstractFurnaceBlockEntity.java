// Stand-in for Minecraft's AbstractFurnaceBlockEntity: a furnace's input, fuel and result slots; lit by its fuel, it smelts its input by the smelting recipe over the recipe's cooking time.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    int litTime;
    int cookingProgress;
    int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** A new input starts its smelt over, timed by its recipe. */
    public void setItem(int slot, ItemStack stack) {
        boolean sameInput = ItemStack.isSameItemSameComponents(items.get(slot), stack);
        items.set(slot, stack);
        if (slot == 0 && !sameInput) {
            cookingTotalTime = getTotalCookTime(level, this);
            cookingProgress = 0;
        }
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.litTime > 0) furnace.litTime--;
        ItemStack input = furnace.items.get(0);
        ItemStack fuel = furnace.items.get(1);
        if (furnace.litTime <= 0 && (fuel.isEmpty() || input.isEmpty())) {
            // Unlit with no fuel or no input, progress drops straight to 0 in this stub, while
            // Minecraft takes 2 off it each tick until it reaches 0.
            furnace.cookingProgress = 0;
            return;
        }
        RecipeHolder<SmeltingRecipe> recipe = input.isEmpty() ? null
                : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level, null).orElse(null);
        int maxStackSize = furnace.items.get(2).getMaxStackSize();
        if (furnace.litTime <= 0 && canBurn(level.registryAccess(), recipe, furnace.items, maxStackSize, furnace)) {
            furnace.litTime = burnDuration(fuel);
            fuel.shrink(1);
        }
        if (furnace.litTime > 0 && canBurn(level.registryAccess(), recipe, furnace.items, maxStackSize, furnace)) {
            if (++furnace.cookingProgress >= furnace.cookingTotalTime) {
                furnace.cookingProgress = 0;
                ItemStack result = recipe.value().getResultItem(level.registryAccess());
                ItemStack output = furnace.items.get(2);
                if (output.isEmpty()) furnace.items.set(2, result.copy());
                else output.grow(result.getCount());
                input.shrink(1);
                furnace.cookingTotalTime = getTotalCookTime(level, furnace);
            }
        } else {
            furnace.cookingProgress = 0;
        }
        // The block's LIT state is never switched here and setChanged runs on every tick, unlike
        // Minecraft, which sets LIT when burning starts or stops and marks the furnace changed
        // only when something changed.
        furnace.setChanged();
    }

    /** The stand-in's one fuel: coal, 1600 ticks. */
    private static int burnDuration(ItemStack fuel) {
        return fuel.is(Items.COAL) ? 1600 : 0;
    }

    /** A smelt's length in ticks: the input's recipe's cooking time. */
    private static int getTotalCookTime(Level level, AbstractFurnaceBlockEntity furnace) {
        ItemStack input = furnace.items.get(0);
        return input.isEmpty() ? 200 : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level, null)
                .map(recipe -> recipe.value().getCookingTime()).orElse(200);
    }

    /** A recipe, an input and room in the result slot for its result. */
    private static boolean canBurn(RegistryAccess registries, RecipeHolder<?> recipe, NonNullList<ItemStack> inventory, int maxStackSize,
            AbstractFurnaceBlockEntity furnace) {
        if (recipe == null || inventory.get(0).isEmpty()) return false;
        ItemStack result = recipe.value().getResultItem(registries);
        ItemStack output = inventory.get(2);
        return !result.isEmpty() && (output.isEmpty()
                || ItemStack.isSameItemSameComponents(output, result) && output.getCount() + result.getCount() <= maxStackSize);
    }
}
