// Stand-in for Minecraft's StonecutterMenu: the stonecutter; its input lists the stonecutting recipes, and the selected one fills the result slot.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

public class StonecutterMenu extends AbstractContainerMenu {
    private final Level level;
    private final DataSlot selectedRecipeIndex = DataSlot.standalone();
    private List<RecipeHolder<StonecutterRecipe>> recipes = new ArrayList<>();
    private final SimpleContainer container = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final ResultContainer resultContainer = new ResultContainer();
    private final Slot resultSlot;

    public StonecutterMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.STONECUTTER, containerId);
        this.level = inventory.player.level();
        addSlot(new Slot(container, 0, 20, 33));
        // A plain slot here, so taking the result uses up no input, unlike Minecraft, where taking
        // it removes one input item and sets the result up again.
        this.resultSlot = addSlot(new Slot(resultContainer, 0, 143, 33));
        selectedRecipeIndex.set(-1);
    }

    private void setupResultSlot() {
        int index = selectedRecipeIndex.get();
        RecipeHolder<StonecutterRecipe> recipe = index >= 0 && index < recipes.size() ? recipes.get(index) : null;
        resultContainer.setRecipeUsed(recipe);
        resultSlot.set(recipe == null ? ItemStack.EMPTY : recipe.value().assemble(new SingleRecipeInput(container.getItem(0)), level.registryAccess()));
        broadcastChanges();
    }

    /** The player picks a recipe of the list by its index. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= recipes.size()) return false;
        selectedRecipeIndex.set(id);
        setupResultSlot();
        return true;
    }

    /** A changed input lists the recipes that cut it, none selected. */
    @Override
    public void slotsChanged(Container changed) {
        ItemStack input = container.getItem(0);
        // This runs on every change here, so even a count change clears the selection, while
        // Minecraft rebuilds the list only when the input's item differs from the last one.
        recipes = input.isEmpty() ? new ArrayList<>() : level.getRecipeManager().getRecipesFor(RecipeType.STONECUTTING, new SingleRecipeInput(input), level);
        selectedRecipeIndex.set(-1);
        resultSlot.set(ItemStack.EMPTY);
    }

    /** Shift-clicks move nothing here. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
