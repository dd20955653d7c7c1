// Stand-in for AE2's CraftingTermMenu: the crafting terminal's menu, acting for the terminal's machine; its output follows its 3x3 grid.
package appeng.menu.me.items;

import java.util.ArrayList;
import java.util.List;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.security.IActionSource;
import appeng.menu.AEBaseMenu;
import appeng.menu.slot.CraftingTermSlot;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public abstract class CraftingTermMenu extends AEBaseMenu {
    private final IActionSource actionSource;
    /**
     * The grid is the menu's own nine slots with no host, so nothing is saved and a grid change
     * alone never recomputes the output; in AE2 the grid is the terminal host's crafting
     * inventory.
     */
    private final AppEngInternalInventory craftingMatrix = new AppEngInternalInventory(9);
    private final CraftingTermSlot outputSlot = new CraftingTermSlot(craftingMatrix);
    private RecipeHolder<CraftingRecipe> currentRecipe;

    protected CraftingTermMenu(MenuType<?> type, int id, Inventory playerInventory, Object host, IActionSource actionSource) {
        super(type, id, playerInventory, host);
        this.actionSource = actionSource;
    }

    public IActionSource getActionSource() {
        return actionSource;
    }

    public InternalInventory getCraftingMatrix() {
        return craftingMatrix;
    }

    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        updateCurrentRecipeAndOutput(false);
    }

    /** Keeps the recipe while it still matches the grid unless forced, and shows its result. */
    protected void updateCurrentRecipeAndOutput(boolean forceUpdate) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) items.add(craftingMatrix.getStackInSlot(slot));
        CraftingInput input = CraftingInput.of(3, 3, items);
        Level level = getPlayer().level();
        if (forceUpdate || currentRecipe == null || !currentRecipe.value().matches(input, level)) {
            currentRecipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).orElse(null);
        }
        outputSlot.set(currentRecipe == null ? ItemStack.EMPTY : currentRecipe.value().assemble(input, level.registryAccess()));
    }
}
