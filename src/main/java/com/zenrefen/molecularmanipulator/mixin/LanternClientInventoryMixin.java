/*
 * Client-side hooks that ask LanternInventoryLock whether an inventory action is refused. When it
 * is, each hook shows the lock message and stops the action at the start of the method. The outer
 * mixin covers container clicks, creative slot edits, creative drops and pick-item in
 * MultiPlayerGameMode. Nested mixins cover hotbar keys and pick-block in Minecraft, wheel
 * scrolling and dropping in Inventory, and clicks and hotbar loading in the creative screen.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.world.LanternInventoryLock;
import com.zenrefen.molecularmanipulator.world.LanternSimulation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks client-side inventory actions while the lantern lock applies. */
@Mixin(MultiPlayerGameMode.class)
public abstract class LanternClientInventoryMixin {

    /**
     * Only clicks aimed at the menu the player currently has open are checked. A click with a
     * different container id goes through unchanged.
     */
    @Inject(method = "handleInventoryMouseClick", at = @At("HEAD"), cancellable = true)
    private void lantern$click(int containerId, int slotId, int button, ClickType clickType,
                               Player player, CallbackInfo ci) {
        if (containerId == player.containerMenu.containerId
                && LanternInventoryLock.blocksClick(player, player.containerMenu, slotId, button, clickType)) {
            LanternInventoryLock.message(player);
            ci.cancel();
        }
    }

    @Inject(method = "handleCreativeModeItemAdd", at = @At("HEAD"), cancellable = true)
    private void lantern$creativeSlot(ItemStack stack, int slotId, CallbackInfo ci) {
        // These game-mode methods receive no player, so the local player is taken from Minecraft.
        // When there is no player, nothing is blocked.
        Player player = Minecraft.getInstance().player;
        if (player != null && LanternInventoryLock.blocksCreativeChange(player, slotId, stack)) {
            LanternInventoryLock.message(player);
            ci.cancel();
        }
    }

    @Inject(method = "handleCreativeModeItemDrop", at = @At("HEAD"), cancellable = true)
    private void lantern$creativeDrop(ItemStack stack, CallbackInfo ci) {
        Player player = Minecraft.getInstance().player;
        // A drop has no target slot, so -1 is passed as the slot to the creative check.
        if (player != null && LanternInventoryLock.blocksCreativeChange(player, -1, stack)) {
            LanternInventoryLock.message(player);
            ci.cancel();
        }
    }

    @Inject(method = "handlePickItem", at = @At("HEAD"), cancellable = true)
    private void lantern$pick(int inventorySlot, CallbackInfo ci) {
        Player player = Minecraft.getInstance().player;
        // Pick-item is refused whenever the main hand is locked, whatever slot is requested.
        if (player != null && LanternInventoryLock.locksMainHand(player)) {
            LanternInventoryLock.message(player);
            ci.cancel();
        }
    }

    @Mixin(Minecraft.class)
    public abstract static class HotbarKeys {
        /**
         * Wraps only the write to Inventory.selected inside handleKeybinds. A refused hotbar key
         * leaves the selected slot as it was, while the rest of the key handling still runs.
         */
        @WrapOperation(method = "handleKeybinds", at = @At(value = "FIELD",
                target = "Lnet/minecraft/world/entity/player/Inventory;selected:I", opcode = Opcodes.PUTFIELD))
        private void lantern$select(Inventory inventory, int selected, Operation<Void> original) {
            if (LanternInventoryLock.blocksSelection(inventory.player, selected)) {
                LanternInventoryLock.message(inventory.player);
            } else {
                original.call(inventory, selected);
            }
        }

        @Inject(method = "pickBlock", at = @At("HEAD"), cancellable = true)
        private void lantern$pickBlock(CallbackInfo ci) {
            // The pick-block hook uses the same main-hand check as pick-item in the game mode.
            Player player = ((Minecraft) (Object) this).player;
            if (player != null && LanternInventoryLock.locksMainHand(player)) {
                LanternInventoryLock.message(player);
                ci.cancel();
            }
        }
    }

    @Mixin(Inventory.class)
    public abstract static class Hotbar {
        /**
         * The inventory's owner, used for every lock check in this nested mixin.
         */
        @Shadow @Final public Player player;

        @Inject(method = "swapPaint", at = @At("HEAD"), cancellable = true)
        private void lantern$scroll(double direction, CallbackInfo ci) {
            // A zero scroll would not change the selection, so it passes through without a
            // message.
            if (direction != 0.0D && LanternInventoryLock.locksMainHand(player)) {
                LanternInventoryLock.message(player);
                ci.cancel();
            }
        }

        @Inject(method = "removeFromSelected", at = @At("HEAD"), cancellable = true)
        private void lantern$drop(boolean stack, CallbackInfoReturnable<ItemStack> ci) {
            if (LanternInventoryLock.locksMainHand(player)) {
                LanternInventoryLock.message(player);
                // Returning an empty stack takes the place of removing from the selected slot, so
                // nothing is dropped.
                ci.setReturnValue(ItemStack.EMPTY);
            }
        }
    }

    /** The creative browser cannot pick up or discard the lantern either. */
    @Mixin(CreativeModeInventoryScreen.class)
    public abstract static class CreativeScreen {
        @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
        private void lantern$creativeClick(Slot slot, int slotId, int button, ClickType clickType,
                                           CallbackInfo ci) {
            Player player = Minecraft.getInstance().player;
            // Creative-screen clicks are checked only while the lantern simulation is active for
            // the player.
            if (player == null || !LanternSimulation.isActive(player)) return;

            var menu = ((CreativeModeInventoryScreen) (Object) this).getMenu();
            // The extra THROW check refuses discarding a lantern from any slot, even when
            // blocksClick allows the click. The null check guards clicks with no slot.
            if (LanternInventoryLock.blocksClick(player, menu, slot, button, clickType)
                    || clickType == ClickType.THROW && slot != null
                    && LanternInventoryLock.isLantern(slot.getItem())) {
                LanternInventoryLock.message(player);
                ci.cancel();
            }
        }

        @Inject(method = "handleHotbarLoadOrSave", at = @At("HEAD"), cancellable = true)
        private static void lantern$loadHotbar(Minecraft client, int slot, boolean load, boolean save,
                                               CallbackInfo ci) {
            // Only loading a saved hotbar is refused. Saving, with load false, goes ahead.
            if (load && client.player != null && LanternInventoryLock.locksMainHand(client.player)) {
                LanternInventoryLock.message(client.player);
                ci.cancel();
            }
        }
    }
}
