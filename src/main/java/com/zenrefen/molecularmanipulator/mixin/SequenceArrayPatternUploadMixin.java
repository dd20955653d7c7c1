/*
 * Adds two things to the pattern encoding terminal: a server-side upload of each newly encoded
 * pattern through SequenceArrayPatternUpload, and a client action that encodes without that
 * upload. The action sets a flag, calls encode and clears the flag in a finally block. The hook at
 * the end of encode reads the flag, and the EncodingMenu interface exposes it to other code
 * through molecularmanipulator$isUploadSuppressed.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.helpers.IPatternTerminalMenuHost;
import appeng.menu.me.common.MEStorageMenu;
import appeng.menu.me.items.PatternEncodingTermMenu;

import com.zenrefen.molecularmanipulator.integration.ae2.SequenceArrayPatternUpload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Uploads freshly encoded patterns to the sequence array, unless the encode was requested through the
/// local action that suppresses the upload.
@Mixin(value = PatternEncodingTermMenu.class, remap = false)
public abstract class SequenceArrayPatternUploadMixin extends MEStorageMenu
        implements SequenceArrayPatternUpload.EncodingMenu {
    /**
     * True only while the client action's encode call is running; the finally block resets it even
     * if encode throws.
     */
    @Unique
    private boolean molecularmanipulator$suppressUpload;

    /**
     * Needed only so this class compiles against MEStorageMenu; Mixin does not apply a mixin's
     * constructor to the target.
     */
    private SequenceArrayPatternUploadMixin(
            final MenuType<?> menuType,
            final int id,
            final Inventory playerInventory,
            final IPatternTerminalMenuHost host,
            final boolean bindInventory) {
        super(menuType, id, playerInventory, host, bindInventory);
    }

    @Shadow
    public abstract void encode();

    /// Registers a client action that encodes without uploading.
    @Inject(
            method = "<init>(Lnet/minecraft/world/inventory/MenuType;ILnet/minecraft/world/entity/player/Inventory;"
                    + "Lappeng/helpers/IPatternTerminalMenuHost;Z)V",
            at = @At("RETURN"))
    private void molecularmanipulator$registerLocalEncode(final CallbackInfo callback) {
        // When this action is invoked, encode's tail hook sees the flag set and skips the upload.
        this.registerClientAction("molecularmanipulator:encode_without_upload", () -> {
            this.molecularmanipulator$suppressUpload = true;
            try {
                this.encode();
            } finally {
                this.molecularmanipulator$suppressUpload = false;
            }
        });
    }

    @Override
    public boolean molecularmanipulator$isUploadSuppressed() {
        return this.molecularmanipulator$suppressUpload;
    }

    /**
     * A TAIL injection runs only when encode reaches its final return, so an encode that throws
     * never uploads.
     */
    @Inject(method = "encode", at = @At("TAIL"))
    private void molecularmanipulator$uploadToEnabledSequenceArray(final CallbackInfo callback) {
        final PatternEncodingTermMenu encodingMenu = (PatternEncodingTermMenu) (Object) this;
        // All three conditions are required: upload not suppressed, server side, and a
        // ServerPlayer to upload for.
        if (!this.molecularmanipulator$suppressUpload
                && !encodingMenu.isClientSide()
                && encodingMenu.getPlayer() instanceof ServerPlayer serverPlayer) {
            SequenceArrayPatternUpload.uploadFromEncodingMenu(serverPlayer, encodingMenu);
        }
    }
}
