/*
 * Sends MeshData quad sorting through GpuEffectSorting whenever GpuEffectSorting.owns reports the
 * draw state, and leaves every other mesh on the normal path. On the first owned sort, a MeshState
 * is built lazily from the mesh's index buffer. After each sort, the shadowed indexBuffer field is
 * replaced with that state's current result. Both indexBuffer() and close first copy the state's
 * result into the field. close then releases the state and clears it.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.client.render.GpuEffectSorting;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MeshData.class)
public abstract class GpuEffectMeshDataMixin {
    @Shadow @Final private MeshData.DrawState drawState;
    @Shadow private ByteBufferBuilder.Result indexBuffer;

    /**
     * Null until the first owned sort, and set back to null by close so a closed mesh keeps no
     * sorting state.
     */
    @Unique private GpuEffectSorting.MeshState omni$effectSorting;

    @WrapMethod(method = "sortQuads")
    private MeshData.SortState omni$sealEffectSort(ByteBufferBuilder destination, VertexSorting sorting,
            Operation<MeshData.SortState> original) {
        if (!GpuEffectSorting.owns(drawState)) return original.call(destination, sorting);

        // The starting index buffer is handed over only once, and later sorts reuse the same
        // state.
        if (omni$effectSorting == null) {
            omni$effectSorting = new GpuEffectSorting.MeshState(indexBuffer);
        }
        MeshData.SortState state = omni$effectSorting.sort(((MeshData) (Object) this).vertexBuffer(), drawState,
                destination, sorting);
        // Keeps the field in step with the sorted output, because MeshData's own code reads the
        // field directly.
        indexBuffer = omni$effectSorting.currentResult();
        return state;
    }

    /**
     * Runs before the accessor body, so callers get the state's result rather than a stale field
     * value.
     */
    @Inject(method = "indexBuffer", at = @At("HEAD"))
    private void omni$publishEffectIndices(CallbackInfoReturnable<ByteBuffer> callback) {
        if (omni$effectSorting != null) indexBuffer = omni$effectSorting.result();
    }

    @WrapMethod(method = "close")
    private void omni$closeEffectSort(Operation<Void> original) {
        GpuEffectSorting.MeshState sorting = omni$effectSorting;
        // Each nested finally makes the next step run even if the one before it throws. The order
        // is: update the field, run MeshData's own close, close the state, then clear the
        // reference.
        try {
            if (sorting != null) indexBuffer = sorting.result();
        } finally {
            try {
                original.call();
            } finally {
                try {
                    if (sorting != null) sorting.close();
                } finally {
                    omni$effectSorting = null;
                }
            }
        }
    }
}
