// Stand-in for Minecraft's MeshData: a finished batch of vertices with its draw state, and the quad indices once sorted; nothing draws it.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final MeshData.DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, MeshData.DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    /** The sorted quad indices, or null while the quads keep their written order. */
    public ByteBuffer indexBuffer() {
        return indexBuffer == null ? null : indexBuffer.byteBuffer();
    }

    public MeshData.DrawState drawState() {
        return drawState;
    }

    /** Orders the quads by their centre points and writes two triangles of indices per quad into the destination. */
    public MeshData.SortState sortQuads(ByteBufferBuilder destination, VertexSorting sorting) {
        int stride = drawState.format().getVertexSize();
        long start = MemoryUtil.memAddress(vertexBuffer()) + drawState.format().getOffset(VertexFormatElement.POSITION);
        Vector3f[] centroids = new Vector3f[drawState.vertexCount() / 4];
        for (int quad = 0; quad < centroids.length; quad++) {
            // Averages all four corners; Minecraft takes the midpoint of the first and third
            // corners, which gives another point only when the quad is not a parallelogram.
            Vector3f sum = new Vector3f();
            for (int corner = 0; corner < 4; corner++) {
                long vertex = start + (long) (quad * 4 + corner) * stride;
                sum.add(MemoryUtil.memGetFloat(vertex), MemoryUtil.memGetFloat(vertex + 4), MemoryUtil.memGetFloat(vertex + 8));
            }
            centroids[quad] = sum.div(4.0F);
        }
        VertexFormat.IndexType type = drawState.indexType();
        for (int quad : sorting.sort(centroids)) {
            int first = quad * 4;
            for (int index : new int[] {first, first + 1, first + 2, first + 2, first + 3, first}) {
                long pointer = destination.reserve(type.bytes);
                if (type == VertexFormat.IndexType.SHORT) MemoryUtil.memPutShort(pointer, (short) index);
                else MemoryUtil.memPutInt(pointer, index);
            }
        }
        if (indexBuffer != null) indexBuffer.close();
        indexBuffer = destination.build();
        return new MeshData.SortState(centroids, type);
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) indexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {
    }

    public record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
    }
}
