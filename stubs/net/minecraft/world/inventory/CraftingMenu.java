// Stand-in for Minecraft's CraftingMenu: a crafting table menu whose result follows its 3x3 grid.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        super(MenuType.CRAFTING, containerId);
        this.player = inventory.player;
        // Only the result and grid slots are added here, while Minecraft's crafting menu also
        // holds the player's 36 inventory slots.
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) addSlot(new Slot(craftSlots, column + row * 3, 30 + column * 18, 17 + row * 18));
        }
    }

    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer craftSlots,
            ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipe) {
        if (level.isClientSide) return;
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> found = level.getServer() == null ? Optional.empty()
                : level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level, recipe);
        if (found.isPresent()) {
            resultSlots.setRecipeUsed(found.get());
            result = found.get().value().assemble(input, level.registryAccess());
        }
        resultSlots.setItem(0, result);
    }

    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        slotChangedCraftingGrid(this, player.level(), player, craftSlots, resultSlots, null);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing here, while Minecraft moves stacks between the result, the
        // grid and the inventory.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here, while Minecraft checks that the player is still near the crafting
        // table.
        return true;
    }
}
