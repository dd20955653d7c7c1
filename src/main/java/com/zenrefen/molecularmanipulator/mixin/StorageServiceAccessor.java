/*
 * Reads StorageService's private cachedStacksNeedUpdate flag through a cast to this interface.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.me.service.StorageService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StorageService.class, remap = false)
public interface StorageServiceAccessor {
    @Accessor("cachedStacksNeedUpdate")
    boolean molecularmanipulator$willRefreshInventory();
}
