/*
 * Applies recipe locks to the vanilla crafter block when it dispenses. When a CrafterBlockEntity
 * is at the position, dispenseFrom runs inside a RecipeExecutionContext for it. While rules exist
 * on the server, the result lookup inside dispenseFrom is replaced by a fresh recipe query
 * filtered by that crafter's locks.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.recipelock.RecipeExecutionContext;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CrafterBlock.class)
public abstract class RecipeLockCrafterMixin {
    @WrapMethod(method = "dispenseFrom")
    private void recipeLock$craftAsBlockEntity(BlockState blockState, ServerLevel level, BlockPos pos,
                                               Operation<Void> original) {
        // A position holding no CrafterBlockEntity falls through to a plain call with no context
        // open.
        if (level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter) {
            try (var context = RecipeExecutionContext.open(crafter)) {
                original.call(blockState, level, pos);
            }
            return;
        }

        original.call(blockState, level, pos);
    }

    @WrapOperation(
        method = "dispenseFrom",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/CrafterBlock;getPotentialResults(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/crafting/CraftingInput;)Ljava/util/Optional;"
        )
    )
    private Optional<RecipeHolder<CraftingRecipe>> recipeLock$recheckSharedCache(Level level, CraftingInput input,
                                                                                 Operation<Optional<RecipeHolder<CraftingRecipe>>> original,
                                                                                 BlockState blockState, ServerLevel serverLevel, BlockPos pos) {
        if (level.isClientSide || !RecipeLocks.hasRules(level) ||
            !(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) {
            return original.call(level, input);
        }

        // The query bypasses getPotentialResults and its recipe cache, so a result found for one
        // crafter is not reused for another with different rules. Only the first matching recipe
        // is considered: if the locks forbid it, the Optional is empty and the crafter gets no
        // result, even when another recipe would match.
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
            .filter(recipe -> RecipeLocks.allowed(crafter, recipe));
    }
}
