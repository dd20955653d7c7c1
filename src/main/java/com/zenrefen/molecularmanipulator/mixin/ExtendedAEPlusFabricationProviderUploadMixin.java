/*
 * Wraps the call in ExtendedAE Plus's encoding-menu upload that reads a pattern provider's display
 * name, and replaces the name it returns. If MatterFabricationProviderUpload treats the requested
 * name as an automatic target, containers that accept the upload for this player report exactly
 * the requested name. Every other container reports an empty component. For any other requested
 * name the original call runs unchanged. @Pseudo allows the target class to be absent.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.helpers.patternprovider.PatternContainer;

import com.zenrefen.molecularmanipulator.integration.extendedaeplus.MatterFabricationProviderUpload;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.extendedae_plus.util.uploadPattern.ProviderUploadUtil", remap = false)
public abstract class ExtendedAEPlusFabricationProviderUploadMixin {

    @WrapOperation(
            method = "uploadFromEncodingMenuToNamedProvider",
            at = @At(value = "INVOKE",
                    target = "Lcom/extendedae_plus/util/uploadPattern/ProviderUploadUtil;getProviderDisplayNameComponent(Lappeng/helpers/patternprovider/PatternContainer;)Lnet/minecraft/network/chat/Component;")
    )
    private static Component molecularmanipulator$matchFabricationMachine(
            final PatternContainer container,
            final Operation<Component> original,
            @Local(argsOnly = true) final Component requestedName,
            @Local(argsOnly = true) final ServerPlayer player) {
        // Ordinary named uploads keep using each provider's real display name.
        if (!MatterFabricationProviderUpload.isAutomaticTarget(requestedName)) {
            return original.call(container);
        }
        // Report the requested name only when this target accepts the upload, so it matches the lookup.
        return MatterFabricationProviderUpload.accepts(container, player) ? requestedName : Component.empty();
    }
}
