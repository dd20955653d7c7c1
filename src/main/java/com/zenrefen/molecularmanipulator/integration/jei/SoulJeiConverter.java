/*
 * Connects the soul AE key type with the JEI ingredient class that has the expected name, using
 * reflection. register looks up the AEKeyType with the soul id, loads its key from an empty tag,
 * finds the matching registered JEI ingredient type and installs a converter unless one is already
 * present. Conversions build an ingredient for EntityType.WARDEN from a stack's amount and read
 * WARDEN ingredients back into soul stacks, returning null for anything else.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import appeng.api.integrations.jei.IngredientConverter;
import appeng.api.integrations.jei.IngredientConverters;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.AEKeyTypes;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Treat the optional Soulplied amount as the true ingredient.
 */
record SoulJeiConverter<T>(
        IIngredientType<T> getIngredientType,
        AEKey soul,
        Constructor<? extends T> constructor,
        Method getEntityType,
        Method getAmount) implements IngredientConverter<T> {
    private static final ResourceLocation SOUL_TYPE =
            ResourceLocation.fromNamespaceAndPath("industrialforegoingsouls", "soul");
    private static final String SOUL_STACK =
            "com.buuz135.industrialforegoingsouls.compat.jei."
                    + "ingredient.SoulStack";

    static void register(IIngredientManager manager) {
        for (AEKeyType type : AEKeyTypes.getAll()) {
            if (!type.getId().equals(SOUL_TYPE)) continue;
            AEKey soul = type.loadKeyFromTag(new CompoundTag());
            // A null key ends the whole search rather than moving on to another key type.
            if (soul == null) return;
            for (IIngredientType<?> ingredientType : manager.getRegisteredIngredientTypes()) {
                // Matched by class name so this code does not link against the ingredient class
                // directly.
                if (ingredientType.getIngredientClass().getName().equals(SOUL_STACK)) {
                    register(ingredientType, soul);
                    return;
                }
            }
        }
    }

    private static <T> void register(IIngredientType<T> ingredientType, AEKey soul) {
        // An existing converter for the type is left in place, so repeated calls register at most
        // one.
        if (IngredientConverters.getConverter(ingredientType) != null) return;
        try {
            Class<? extends T> ingredientClass = ingredientType.getIngredientClass();
            IngredientConverters.register(new SoulJeiConverter<>(ingredientType, soul,
                    ingredientClass.getConstructor(EntityType.class, int.class),
                    ingredientClass.getMethod("getEntityType"), ingredientClass.getMethod("getAmount")));
        } catch (ReflectiveOperationException | LinkageError failure) {
            // A missing constructor or method, or a linkage error, is logged instead of
            // propagated, leaving JEI without this converter.
            RateLimitedLog.warn("Could not register the Soulplied JEI converter", failure);
        }
    }

    @Override
    public T getIngredientFromStack(GenericStack stack) {
        // Stacks of any other key return null.
        if (!soul.equals(stack.what())) return null;
        try {
            // Amounts above the int range are clamped, e.g. 3,000,000,000 becomes 2,147,483,647.
            return constructor.newInstance(EntityType.WARDEN, (int) Math.min(Integer.MAX_VALUE, stack.amount()));
        } catch (ReflectiveOperationException failure) {
            RateLimitedLog.warn("Could not create a Soulplied JEI ingredient", failure);
            return null;
        }
    }

    @Override
    public GenericStack getStackFromIngredient(T ingredient) {
        try {
            // Compared by reference; ingredients for any other entity type do not map to the soul
            // key.
            if (getEntityType.invoke(ingredient) != EntityType.WARDEN) return null;
            int amount = (Integer) getAmount.invoke(ingredient);
            // Zero or negative amounts return null, so such ingredients produce no stack.
            return amount > 0 ? new GenericStack(soul, amount) : null;
        } catch (ReflectiveOperationException failure) {
            RateLimitedLog.warn("Could not read a Soulplied JEI ingredient", failure);
            return null;
        }
    }
}
