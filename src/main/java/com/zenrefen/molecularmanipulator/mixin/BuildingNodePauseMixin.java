/*
 * Keeps AE2 networked block entities off the grid while BuildingTransfer reports them as
 * restoring, and preserves their saved proxy tag in the meantime. loadTag keeps a copy of the
 * incoming proxy compound. saveAdditional writes that copy back while the main node has not been
 * created, and onReady and scheduleInit are cancelled during restoring so node creation waits. A
 * save taken before the node exists therefore still carries the proxy data the entity was loaded
 * with.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.grid.AENetworkedInvBlockEntity;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zenrefen.molecularmanipulator.building.BuildingTransfer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Keeps restoring AE2 block entities off the grid and keeps their saved proxy data while no node exists.
@Mixin({AENetworkedBlockEntity.class, AENetworkedInvBlockEntity.class})
public abstract class BuildingNodePauseMixin {
    @Unique
    private CompoundTag folding$pendingProxy;

    @Inject(method = "loadTag", at = @At("RETURN"))
    private void folding$rememberPendingOwner(CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // Copying detaches the stored tag from the load data. A load without a proxy compound
        // resets the field to null, so stale proxy data from an earlier load is not written later.
        folding$pendingProxy = data.contains("proxy", Tag.TAG_COMPOUND) ? data.getCompound("proxy").copy() : null;
    }

    @Inject(method = "saveAdditional", at = @At("RETURN"))
    private void folding$savePendingOwner(CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // This only acts when no node exists and a proxy was loaded. Because it runs at RETURN,
        // any proxy entry the original save wrote under that key is replaced by the stored copy.
        if (((IGridConnectedBlockEntity)this).getMainNode().getNode() == null && folding$pendingProxy != null) data.put("proxy", folding$pendingProxy.copy());
    }

    @Inject(method = "onReady", at = @At("HEAD"), cancellable = true)
    private void folding$deferNode(CallbackInfo ci) {
        if (BuildingTransfer.restoring((BlockEntity)(Object)this)) ci.cancel();
    }

    @Mixin(AEBaseBlockEntity.class)
    public static abstract class InitQueue {
        @Inject(method = "scheduleInit", at = @At("HEAD"), cancellable = true)
        private void folding$deferQueue(CallbackInfo ci) {
            if (BuildingTransfer.restoring((AEBaseBlockEntity)(Object)this)) ci.cancel();
        }
    }
}
