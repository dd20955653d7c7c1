/*
 * Exposes KeyCounter's private lists field as a Reference2ObjectMap through a Mixin-generated
 * accessor, with the value type left open.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = KeyCounter.class, remap = false)
public interface KeyCounterAccessor {

    @Accessor("lists")
    Reference2ObjectMap<Object, ?> molecularmanipulator$getVariantGroups();
}
