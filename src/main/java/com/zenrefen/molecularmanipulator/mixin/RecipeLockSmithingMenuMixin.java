/*
 * Applies recipe locks to the smithing table on the server. createResult is wrapped twice: the
 * outer wrap clears the selected recipe, the result container's recipe and the output before the
 * original runs, and the inner wrap filters the recipe manager's candidates down to those the
 * player is allowed, so the original can only select an allowed recipe. mayPickup and onTake check
 * the selected recipe again, and onTake refuses to consume when there is none. Both createResult
 * and onTake run inside a RecipeExecutionContext scope for the menu's player.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SmithingMenu.class)
public abstract class RecipeLockSmithingMenuMixin extends ItemCombinerMenu {
    @Shadow
    @Final
    private Level level;

    @Shadow
    private RecipeHolder<SmithingRecipe> selectedRecipe;

    /**
     * Needed only so this class compiles against ItemCombinerMenu; Mixin does not apply a mixin's
     * constructor to the target.
     */
    protected RecipeLockSmithingMenuMixin(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId, inventory, access);
    }

    @WrapMethod(method = "createResult")
    private void recipeLock$calculateForPlayer(Operation<Void> original) {
        try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(this.player)) {
            if (!this.level.isClientSide && RecipeLocks.hasRules(this.level)) {
                // Clearing before the original runs means a selection or output left over from
                // earlier input cannot survive if the original leaves these fields untouched.
                this.selectedRecipe = null;
                resultSlots.setRecipeUsed(null);
                resultSlots.setItem(0, ItemStack.EMPTY);
            }
            original.call();
        }
    }

    @WrapOperation(
            method = "createResult",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/crafting/RecipeManager;getRecipesFor(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;)Ljava/util/List;"
            )
    )
    private List<RecipeHolder<SmithingRecipe>> recipeLock$allowedCandidates(
            RecipeManager manager,
            RecipeType<SmithingRecipe> type,
            RecipeInput input,
            Level level,
            Operation<List<RecipeHolder<SmithingRecipe>>> original) {
        // For example, if two recipes match and one is locked for this player, the original
        // createResult sees a one-element list.
        List<RecipeHolder<SmithingRecipe>> candidates = original.call(manager, type, input, level);
        if (!level.isClientSide && RecipeLocks.hasRules(level)) {
            return candidates.stream()
                    .filter(recipe -> RecipeLocks.allowedForPlayer(player, recipe))
                    .toList();
        }
        // On the client or with no rules, the unfiltered list is returned.
        return candidates;
    }

    @WrapMethod(method = "mayPickup")
    private boolean recipeLock$checkPickup(Player player, boolean hasStack, Operation<Boolean> original) {
        // A null selection falls through to the original.
        if (!this.level.isClientSide
                && RecipeLocks.hasRules(this.level)
                && this.selectedRecipe != null
                && !RecipeLocks.allowedForPlayer(player, this.selectedRecipe)) {
            return false;
        }
        return original.call(player, hasStack);
    }

    @WrapMethod(method = "onTake")
    private void recipeLock$checkBeforeConsume(Player player, ItemStack stack, Operation<Void> original) {
        try (RecipeExecutionContext.Scope ignored = RecipeExecutionContext.open(player)) {
            // Unlike mayPickup, a null selection is refused here, so with rules active nothing is
            // consumed without a selected recipe.
            if (!this.level.isClientSide
                    && RecipeLocks.hasRules(this.level)
                    && (this.selectedRecipe == null || !RecipeLocks.allowedForPlayer(player, this.selectedRecipe))) {
                return;
            }
            original.call(player, stack);
        }
    }
}
