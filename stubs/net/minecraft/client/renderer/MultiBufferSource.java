// Stand-in for Minecraft's MultiBufferSource: hands out one vertex batch per render type; ending them has each type draw its batch, which draws nothing.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Each type keeps a separate pending batch until ended; Minecraft's source draws a
            // shared-buffer type's batch as soon as another type is requested.
            return pending.computeIfAbsent(type, key -> new BufferBuilder(new ByteBufferBuilder(key.bufferSize()), key.mode(), key.format()));
        }

        public void endBatch() {
            for (Map.Entry<RenderType, BufferBuilder> batch : pending.entrySet()) {
                MeshData mesh = batch.getValue().build();
                if (mesh != null) batch.getKey().draw(mesh);
            }
            pending.clear();
        }

        /** Draws and drops the batch of one render type. */
        public void endBatch(RenderType type) {
            BufferBuilder batch = pending.remove(type);
            MeshData mesh = batch == null ? null : batch.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
