/*
 * Replaces the single ServerPlayer.doTick call in the packet listener's tick with a loop that runs
 * it as many times as DetachedSignalRealm.localTicks reports for the player's level.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.world.DetachedSignalRealm;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Ticks a player once per local tick of their level, stopping once they change level.
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DetachedSignalPlayerTickMixin {
    @WrapOperation(method = "tick", at = @At(
        value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;doTick()V"))
    private void omnisequence$variablePlayerTime(ServerPlayer player, Operation<Void> tick) {
        var level = player.serverLevel();
        // The count is re-read on every iteration, and zero local ticks skips the player tick
        // entirely. Breaking once the player's level differs from the captured one stops further
        // ticks from being counted against the old level.
        for (int steps = 0; steps < DetachedSignalRealm.localTicks(level); steps++) {
            tick.call(player);
            if (player.level() != level) break;
        }
    }
}
