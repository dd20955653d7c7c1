/*
 * On every broadcast of any AE2 menu, a Crafting Terminal menu that is valid, on the server, open
 * as the player's current menu, and in a level with lock rules has its crafting matrix marked
 * changed. The result is recomputed before the normal broadcast runs.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.menu.AEBaseMenu;
import appeng.menu.me.items.CraftingTermMenu;

import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Re-evaluates an open crafting terminal's grid on every broadcast while recipe
 * locks are active, so rule changes reach the displayed result.
 */
@Mixin(value = AEBaseMenu.class, remap = false)
public abstract class RecipeLockAECraftingTermRefreshMixin {
    @WrapMethod(method = "broadcastChanges")
    private void recipeLock$refreshBoundTerminal(Operation<Void> original) {
        if ((Object) this instanceof CraftingTermMenu menu && menu.isValidMenu()) {
            Player player = menu.getPlayer();
            // Checking containerMenu skips terminal menus the player is no longer looking at;
            // without rules, no recomputation is done.
            if (!player.level().isClientSide()
                    && player.containerMenu == menu
                    && RecipeLocks.hasRules(player.level())) {
                // Done before the broadcast so the recomputed output is sent in this same
                // broadcast.
                menu.slotsChanged(menu.getCraftingMatrix().toContainer());
            }
        }
        original.call();
    }
}
