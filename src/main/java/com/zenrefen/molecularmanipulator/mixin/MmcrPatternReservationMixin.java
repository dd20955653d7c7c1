/*
 * Wraps MMCR's lookup of a cached pattern recipe by id inside reserveSelectedPatternStart. The
 * lookup is wrapped on both MachineRecipeThread and FactoryRuntime. The target class is named by
 * string, and @Coerce types the source and the result as Object, so this mixin refers to no MMCR
 * types directly.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Restricts the cached pattern recipe used by {@code reserveSelectedPatternStart} to the controller's current
 * {@code recipesForMachine()}, so a recipe belonging to another controller is not reserved here.
 */
@Pseudo
@Mixin(targets = "cn.howxu.mmcr.internal.tile.MachineControllerBlockEntity", remap = false)
abstract class MmcrPatternReservationMixin {

    @Shadow
    public abstract List<?> recipesForMachine();

    /**
     * Each At point matches one owner of cachedPatternRecipe, so the filter applies whichever
     * owner the method calls.
     */
    @WrapOperation(method = "reserveSelectedPatternStart", at = {
            @At(value = "INVOKE", target = "Lcn/howxu/mmcr/internal/recipe/MachineRecipeThread;"
                    + "cachedPatternRecipe(Lnet/minecraft/resources/ResourceLocation;)Lcn/howxu/mmcr/api/recipe/MachineRecipe;"),
            @At(value = "INVOKE", target = "Lcn/howxu/mmcr/internal/runtime/FactoryRuntime;"
                    + "cachedPatternRecipe(Lnet/minecraft/resources/ResourceLocation;)Lcn/howxu/mmcr/api/recipe/MachineRecipe;")
    })
    @Coerce
    private Object molecularmanipulator$currentCachedRecipe(@Coerce final Object source,
                                                            final ResourceLocation id,
                                                            final Operation<Object> original) {
        Object recipe = original.call(source, id);
        // List.contains compares with equals. For example, if the id resolves to a recipe that is
        // not in this controller's list, the caller gets the same null as for an uncached id.
        return recipe != null && recipesForMachine().contains(recipe) ? recipe : null;
    }
}
