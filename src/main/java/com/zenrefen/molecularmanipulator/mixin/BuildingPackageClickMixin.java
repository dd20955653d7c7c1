/*
 * Every menu's clicked call passes through this injection first. When BuildingPackage.blocksClick
 * reports that the click touches a package a running deployment has reserved, the callback is
 * cancelled, so the vanilla click handling never runs.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A package reserved by a running deployment stays where it is, in every menu. */
@Mixin(AbstractContainerMenu.class)
public abstract class BuildingPackageClickMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void folding$reservedPackage(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole click, including pickups, swaps and quick moves.
        if (BuildingPackage.blocksClick(player, (AbstractContainerMenu) (Object) this, slotId, button, clickType)) {
            ci.cancel();
        }
    }
}
