/*
 * Wraps getTickingRequest on four ExAE machine block entities. On the server, while the level has
 * recipe lock rules, a request that would start asleep is replaced with an awake one. The
 * replacement keeps the original minimum, maximum and initial tick rates.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickingRequest;

import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

// Keeps EAE machines from starting asleep while recipe lock rules exist.
@Mixin(targets = {
    "com.glodblock.github.extendedae.common.tileentities.TileExInscriber",
    "com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter",
    "com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler",
    "com.glodblock.github.extendedae.common.tileentities.TileCrystalFixer"},
    remap = false)
public abstract class RecipeLockExtendedMachinePollingMixin {
  @WrapMethod(method = "getTickingRequest")
  private TickingRequest recipeLock$pollAfterLoad(IGridNode node,
                                                  Operation<TickingRequest> original) {
    var request = original.call(node);
    // The Object cast lets the mixin class treat itself as the block entity it is applied to.
    var level = ((BlockEntity)(Object)this)
        .getLevel();
    // No level, client side, no rules, or a request that is already awake: the original request is
    // returned unchanged.
    if (level == null || level.isClientSide || !RecipeLocks.hasRules(level)
        || !request.isSleeping()) return request;
    // Same tick rates, but awake.
    return new TickingRequest(request.minTickRate(), request.maxTickRate(), false,
        request.initialTickRate());
  }
}
