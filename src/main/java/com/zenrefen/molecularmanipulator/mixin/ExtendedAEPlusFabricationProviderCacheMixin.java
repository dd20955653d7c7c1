/*
 * When ExtendedAE Plus's client-side ProviderListCache.findUniqueMatch gets a key that
 * MatterFabricationProviderUpload treats as a fabrication category, it returns that class's
 * automatic target component; every other key falls through to the original lookup. @Pseudo lets
 * the mixin load without that class being present.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.integration.extendedaeplus.MatterFabricationProviderUpload;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.extendedae_plus.client.ProviderListCache", remap = false)
public abstract class ExtendedAEPlusFabricationProviderCacheMixin {
    @Inject(method = "findUniqueMatch", at = @At("HEAD"), cancellable = true)
    private static void molecularmanipulator$useFabricationMachineIdentity(
        String key, CallbackInfoReturnable<Component> cir
    ) {
        if (MatterFabricationProviderUpload.isFabricationCategory(key)) {
            cir.setReturnValue(MatterFabricationProviderUpload.automaticTarget());
        }
    }
}
