// Stand-in for Minecraft's SmithingMenu: the smithing table; its result is the first smithing recipe that matches the three inputs.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.level.Level;

public class SmithingMenu extends ItemCombinerMenu {
    private final Level level;
    private RecipeHolder<SmithingRecipe> selectedRecipe;

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId, inventory, access);
        this.level = inventory.player.level();
    }

    private RecipeInput input() {
        // A 3x1 crafting input stands in here for Minecraft's smithing input of template, base and
        // addition.
        return CraftingInput.of(3, 1, inputSlots.items);
    }

    @Override
    public void createResult() {
        List<RecipeHolder<SmithingRecipe>> found = level.getRecipeManager().getRecipesFor(RecipeType.SMITHING, input(), level);
        selectedRecipe = found.isEmpty() ? null : found.getFirst();
        resultSlots.setRecipeUsed(selectedRecipe);
        resultSlots.setItem(0, selectedRecipe == null ? ItemStack.EMPTY : selectedRecipe.value().assemble(input(), level.registryAccess()));
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return selectedRecipe != null && selectedRecipe.value().matches(input(), level);
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        for (int slot = 0; slot < inputSlots.getContainerSize(); slot++) inputSlots.removeItem(slot, 1);
        createResult();
    }

    @Override
    public int getResultSlot() {
        return 3;
    }
}
