/*
 * Makes RecipeManager's private byName map of recipe id to holder readable through a cast to this
 * interface.
 */
package com.zenrefen.molecularmanipulator.mixin;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes RecipeManager's byName map of recipe id to recipe holder.
 */
@Mixin(RecipeManager.class)
public interface RecipeManagerAccessor {
    @Accessor("byName")
    Map<ResourceLocation, RecipeHolder<?>> molecularmanipulator$getRecipesByName();
}
