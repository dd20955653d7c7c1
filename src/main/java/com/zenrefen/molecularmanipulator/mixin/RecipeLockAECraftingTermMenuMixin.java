package com.zenrefen.molecularmanipulator.mixin;

import appeng.menu.me.items.CraftingTermMenu;
import appeng.menu.slot.CraftingTermSlot;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Resolves the ME Crafting Terminal's recipe in the player's context on the
 * server and clears the output when the player may not use that recipe.
 */
@Mixin(value = CraftingTermMenu.class, remap = false)
public abstract class RecipeLockAECraftingTermMenuMixin {
    @Shadow
    @Final
    private CraftingTermSlot outputSlot;

    @Shadow
    private RecipeHolder<CraftingRecipe> currentRecipe;

    /**
     * The client runs AE2's update unchanged. The server runs it inside the player's recipe
     * context, then drops a recipe the player may not use.
     */
    @WrapMethod(method = "updateCurrentRecipeAndOutput")
    private void recipeLock$playerPreview(boolean forceUpdate, Operation<Void> original) {
        CraftingTermMenu menu = (CraftingTermMenu) (Object) this;
        Player player = menu.getPlayer();
        if (player.level().isClientSide()) {
            original.call(forceUpdate);
            return;
        }

        // Recipe lookups made during the original update see this player through the open context.
        try (RecipeExecutionContext.Scope scope = RecipeExecutionContext.open(player)) {
            // Force an update while rules exist so the result slot does not keep
            // output from a recipe that was locked since it was computed.
            original.call(forceUpdate || RecipeLocks.hasRules(player.level()));

            // Both the recipe and the output slot are cleared, so the terminal neither keeps nor
            // shows a result the player may not use.
            if (currentRecipe != null && !RecipeLocks.allowedForPlayer(player, currentRecipe)) {
                currentRecipe = null;
                outputSlot.set(ItemStack.EMPTY);
            }
        }
    }
}
