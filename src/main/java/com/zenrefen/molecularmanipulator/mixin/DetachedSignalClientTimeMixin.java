/*
 * Divides the client's target milliseconds per tick by DetachedSignalClientTime.scale while the
 * client level is the realm and its tick rate manager runs normally. A scale of 2 turns a 50 ms
 * target into 25 ms, so the client ticks twice as often. Otherwise the value passes through
 * unchanged.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.client.DetachedSignalClientTime;
import com.zenrefen.molecularmanipulator.world.DetachedSignalRealm;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/// Scales the client's tick target down by the realm's client time scale while in the realm.
@Mixin(Minecraft.class)
public abstract class DetachedSignalClientTimeMixin {
    @Shadow
    public ClientLevel level;

    @ModifyReturnValue(method = "getTickTargetMillis", at = @At("RETURN"))
    private float omnisequence$realmClientTickInterval(float millis) {
        return DetachedSignalRealm.isRealm(level) && level.tickRateManager().runsNormally()
            ? millis / DetachedSignalClientTime.scale() : millis;
    }
}
