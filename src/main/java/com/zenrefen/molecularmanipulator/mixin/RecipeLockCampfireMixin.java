/*
 * Applies recipe locks to vanilla campfires, both when food is placed and while it cooks. Recipe
 * lookup in getCookableRecipe and the whole of cookTick run inside a RecipeExecutionContext for
 * the campfire. placeFood picks an allowed campfire recipe itself, also checking the placer when
 * that is a player, and refuses food that has none. During cookTick every ItemStack.isEmpty check
 * reports a locked item as empty.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CampfireBlockEntity.class)
public abstract class RecipeLockCampfireMixin {

    @WrapMethod(method = "getCookableRecipe")
    private Optional<RecipeHolder<CampfireCookingRecipe>> recipeLock$findAsCampfire(
        ItemStack stack,
        Operation<Optional<RecipeHolder<CampfireCookingRecipe>>> original
    ) {
        CampfireBlockEntity campfire = (CampfireBlockEntity) (Object) this;
        try (var context = RecipeExecutionContext.open(campfire)) {
            return original.call(stack);
        }
    }

    /**
     * Places the food only when an allowed campfire recipe matches it, using that
     * recipe's cooking time.
     */
    @WrapMethod(method = "placeFood")
    private boolean recipeLock$checkBeforePlacement(LivingEntity cookable, ItemStack stack, int cookingTime,
                                                     Operation<Boolean> original) {
        CampfireBlockEntity campfire = (CampfireBlockEntity) (Object) this;
        Level level = campfire.getLevel();
        // Without a level, on the client, or with no rules, placement runs unchanged with the
        // caller's cooking time.
        if (level == null || level.isClientSide || !RecipeLocks.hasRules(level)) {
            return original.call(cookable, stack, cookingTime);
        }

        try (var context = RecipeExecutionContext.open(campfire)) {
            var input = new SingleRecipeInput(stack);
            // The manager's first matching recipe is tried first. It is dropped if the campfire,
            // or a placer who is a player, is not allowed it.
            var recipe = level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level)
                .filter(r -> RecipeLocks.allowed(campfire, r))
                .filter(r -> !(cookable instanceof Player p) || RecipeLocks.allowedForPlayer(p, r));

            if (recipe.isEmpty()) {
                // If that fails, every campfire recipe matching the input is scanned for the first
                // one passing the same two checks, so a forbidden first match does not hide an
                // allowed later one.
                recipe = level.getRecipeManager().getAllRecipesFor(RecipeType.CAMPFIRE_COOKING).stream()
                    .filter(r -> r.value().matches(input, level))
                    .filter(r -> RecipeLocks.allowed(campfire, r))
                    .filter(r -> !(cookable instanceof Player p) || RecipeLocks.allowedForPlayer(p, r))
                    .findFirst();
            }

            if (recipe.isEmpty()) return false;
            // The chosen recipe's cooking time replaces the cookingTime argument. For example, a
            // caller passing 600 for a recipe whose time is 200 places the food with 200.
            return original.call(cookable, stack, recipe.get().value().getCookingTime());
        }
    }

    @WrapMethod(method = "cookTick")
    private static void recipeLock$cookAsCampfire(Level level, BlockPos pos, BlockState state,
                                                  CampfireBlockEntity campfire,
                                                  Operation<Void> original) {
        try (var context = RecipeExecutionContext.open(campfire)) {
            original.call(level, pos, state, campfire);
        }
    }

    @WrapOperation(
        method = "cookTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;isEmpty()Z")
    )
    private static boolean recipeLock$skipLockedFood(ItemStack stack,
                                                     Operation<Boolean> original,
                                                     Level level, BlockPos pos, BlockState state,
                                                     CampfireBlockEntity campfire) {
        // A truly empty stack stays empty; on the client or without rules, a nonempty stack is
        // reported as nonempty.
        if (original.call(stack)) return true;
        if (level.isClientSide || !RecipeLocks.hasRules(level)) return false;
        var recipe = level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
        // Only the manager's first match is checked, and only against the campfire. No match, or a
        // forbidden one, makes the stack read as empty, so cookTick handles it as it would an
        // empty slot.
        return recipe.filter(r -> RecipeLocks.allowed(campfire, r)).isEmpty();
    }
}
