/*
 * Wraps quickMoveStack on crafting, inventory, stonecutter and item-combiner menus. A shift-click
 * on the result slot is refused when the recipe behind it is locked for the player. It is also
 * refused when that recipe is unknown or the slot cannot be picked up. Other slots and other menus
 * keep the vanilla behaviour.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

// Blocks shift-clicking a locked recipe result out of player crafting menus.
@Mixin({CraftingMenu.class, InventoryMenu.class, StonecutterMenu.class,
    ItemCombinerMenu.class})
public abstract class RecipeLockQuickMoveMixin {

  @WrapMethod(method = "quickMoveStack")
  private ItemStack recipeLock$checkBeforeTransfer(Player player, int index,
                                                   Operation<ItemStack> original) {
    var menu = (AbstractContainerMenu)(Object)this;
    int resultIndex;
    // Result slot indices are 0 for crafting and inventory menus, 1 for the stonecutter, and
    // whatever the smithing menu reports.
    if (menu instanceof CraftingMenu || menu instanceof InventoryMenu) resultIndex = 0;
    else if (menu instanceof StonecutterMenu) resultIndex = 1;
    else if (menu instanceof SmithingMenu smithing) resultIndex = smithing.getResultSlot();
    else return original.call(player, index);

    try (var ignored = RecipeExecutionContext.open(player)) {
      // Only a server-side shift-click on the result slot, with rules present, is checked.
      if (!player.level().isClientSide && RecipeLocks.hasRules(player.level())
          && index == resultIndex) {
        var slot = menu.getSlot(index);
        // Slots that are not backed by a ResultContainer are not checked.
        if (slot.container instanceof ResultContainer result) {
          var recipe = result.getRecipeUsed();
          // A missing recipe counts as blocked. Returning EMPTY moves nothing and ends the
          // shift-click.
          if (recipe == null || !RecipeLocks.allowedForPlayer(player, recipe)
              || !slot.mayPickup(player)) return ItemStack.EMPTY;
        }
      }
      return original.call(player, index);
    }
  }
}
