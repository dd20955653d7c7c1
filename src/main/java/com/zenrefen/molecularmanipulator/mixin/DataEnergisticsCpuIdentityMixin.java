/*
 * Replaces the stable CPU identity string produced by a method that another mixin adds to
 * CraftingService, but only when the CPU is a lane of an omni computation core. Because require =
 * 0, the injection applies to nothing when that added method is absent.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.IGridNode;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Gives lanes of an omni computation core a stable identity built from dimension, position and lane id.
@Mixin(value = CraftingService.class, priority = 1100, remap = false)
public abstract class DataEnergisticsCpuIdentityMixin {
    @Dynamic("Added by Data Energistics CraftingServiceMixin")
    @Inject(method = "dataEnergistics$nativeCpuStableIdentity",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void molecularmanipulator$usePersistentLaneIdentity(
        CraftingCPUCluster cpu, IGridNode node, CallbackInfoReturnable<String> cir
    ) {
        OmniComputationCoreBlockEntity owner = OmniComputationCoreBlockEntity.ownerOf(cpu);
        // A CPU with no owning core, or with a negative lane id, falls through to the original
        // identity computation.
        if (owner == null) return;
        long laneId = owner.laneId(cpu);
        if (laneId < 0L) return;
        ResourceLocation dimension = node.getLevel().dimension().location();
        // The identity is omnisequence, then the dimension namespace and path, the core's packed
        // position and the lane id, joined by colons. For example, lane 3 of a core in
        // minecraft:overworld ends in ":minecraft:overworld:" followed by the packed position, ":"
        // and "3".
        cir.setReturnValue("omnisequence:" + dimension.getNamespace() + ':' + dimension.getPath()
            + ':' + owner.getBlockPos().asLong() + ':' + laneId);
    }
}
