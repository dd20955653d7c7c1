/*
 * Hooks the start of AbstractContainerMenu.clicked, before the menu handles the click. If
 * LanternInventoryLock.blocksClick refuses the click for the clicking player, it shows the lock
 * message and cancels.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.world.LanternInventoryLock;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Covers every menu, vanilla or modded, through the shared click handler. */
@Mixin(AbstractContainerMenu.class)
public abstract class LanternContainerClickMixin {

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void lantern$click(int slotId, int button, ClickType clickType, Player player,
                               CallbackInfo ci) {
        // The menu passed in is the one being clicked, so no container id check is needed, unlike
        // the client game-mode hook.
        if (LanternInventoryLock.blocksClick(player, (AbstractContainerMenu) (Object) this,
                slotId, button, clickType)) {
            LanternInventoryLock.message(player);
            ci.cancel();
        }
    }
}
