/*
 * Hooks into the chunk, into capability lookup and into the bound block-entity ticker, and each
 * hook consults BuildingTransfer before the original code runs. A block change at a locked
 * position is cancelled with a null result. A capability query at a locked position returns null.
 * A tick is skipped for any block entity that BuildingTransfer reports as restoring. All three
 * inject at HEAD, so a cancelled call runs none of the original method body.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.building.BuildingTransfer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Blocks block changes at locked positions, hides capabilities there until commit and pauses
/// ticking of block entities that are being restored.
@Mixin(LevelChunk.class)
public abstract class BuildingChunkLockMixin {
    @Shadow
    public abstract Level getLevel();

    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
    private void folding$lock(BlockPos pos, BlockState state, boolean moving, CallbackInfoReturnable<BlockState> cir) {
        // A change at a locked position goes through only when BuildingTransfer allows mutating
        // that position, or when the new state is air and clearing an obstruction there is
        // allowed. Otherwise the null return tells the caller that no block state was replaced.
        if (BuildingTransfer.locked(getLevel(), pos) && !BuildingTransfer.mayMutate(pos)
            && !(state.isAir() && BuildingTransfer.mayClearObstruction(getLevel(), pos))) cir.setReturnValue(null);
    }

    @Mixin(BlockCapability.class)
    public static abstract class Capabilities {
        @Inject(method = "getCapability", at = @At("HEAD"), cancellable = true, remap = false)
        private void folding$hideUntilCommitted(Level level, BlockPos pos, BlockState state,
            BlockEntity entity, Object context, CallbackInfoReturnable<Object> cir) {
            // The capability at a locked position is hidden whatever block entity, state or
            // context is passed.
            if (BuildingTransfer.locked(level, pos)) cir.setReturnValue(null);
        }
    }

    @Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
    public static abstract class Ticker {
        @Shadow
        @Final
        private BlockEntity blockEntity;

        @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
        private void folding$pause(CallbackInfo ci) {
            if (BuildingTransfer.restoring(blockEntity)) ci.cancel();
        }
    }
}
