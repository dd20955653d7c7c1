// Stand-in for AE2's CraftingTermSlot: the crafting terminal's output slot; a craft uses one of each grid item and leaves the recipe's remainders.
package appeng.menu.slot;

import java.util.ArrayList;
import java.util.List;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.core.NonNullList;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingTermSlot extends Slot {
    private final InternalInventory craftingGrid;

    public CraftingTermSlot(InternalInventory craftingGrid) {
        super(new SimpleContainer(1), 0, 0, 0);
        this.craftingGrid = craftingGrid;
    }

    public void setDisplayedCraftingOutput(ItemStack stack) {
        container.setItem(0, stack);
    }

    /** Crafts once from the grid; the stand-in refills nothing from the network's storage. */
    public ItemStack craftItem(Player player, MEStorage inventory, KeyCounter available) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) items.add(craftingGrid.getStackInSlot(slot));
        CraftingInput input = CraftingInput.of(3, 3, items);
        Level level = player.level();
        RecipeHolder<CraftingRecipe> recipe = findRecipe(input, level);
        if (recipe == null) return ItemStack.EMPTY;
        ItemStack result = recipe.value().assemble(input, level.registryAccess());
        NonNullList<ItemStack> remainders = getRemainingItems(input, level);
        for (int slot = 0; slot < 9; slot++) {
            ItemStack left = craftingGrid.getStackInSlot(slot).copy();
            left.shrink(1);
            // When a slot still holds items after the craft, this stub discards that slot's
            // remainder, unlike AE2's slot, which keeps such remainders rather than losing them.
            craftingGrid.setItemDirect(slot, left.isEmpty() ? remainders.get(slot) : left);
        }
        return result;
    }

    protected RecipeHolder<CraftingRecipe> findRecipe(CraftingInput input, Level level) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).orElse(null);
    }

    protected NonNullList<ItemStack> getRemainingItems(CraftingInput input, Level level) {
        RecipeHolder<CraftingRecipe> recipe = findRecipe(input, level);
        return recipe == null ? NonNullList.withSize(input.size(), ItemStack.EMPTY) : recipe.value().getRemainingItems(input);
    }
}
