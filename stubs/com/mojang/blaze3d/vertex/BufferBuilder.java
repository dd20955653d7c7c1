// Stand-in for Minecraft's BufferBuilder: writes each vertex's attributes at their offsets in the format, and builds the batch once; nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder storage;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private long vertex;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {
        this.storage = storage;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Buffer was already built");
        // Unlike Minecraft, starting the next vertex does not check that every element of the one
        // before was set.
        vertex = storage.reserve(format.getVertexSize());
        vertices++;
        long position = vertex + format.getOffset(VertexFormatElement.POSITION);
        MemoryUtil.memPutFloat(position, x);
        MemoryUtil.memPutFloat(position + 4, y);
        MemoryUtil.memPutFloat(position + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long color = attribute(VertexFormatElement.COLOR);
        if (color != 0) {
            MemoryUtil.memPutByte(color, (byte) red);
            MemoryUtil.memPutByte(color + 1, (byte) green);
            MemoryUtil.memPutByte(color + 2, (byte) blue);
            MemoryUtil.memPutByte(color + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long uv = attribute(VertexFormatElement.UV0);
        if (uv != 0) {
            MemoryUtil.memPutFloat(uv, u);
            MemoryUtil.memPutFloat(uv + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts(VertexFormatElement.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts(VertexFormatElement.UV2, u, v);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long normal = attribute(VertexFormatElement.NORMAL);
        if (normal != 0) {
            // Components outside -1 to 1 are not clamped first as in Minecraft, so a component of
            // 2 gives 254, which does not fit a byte and wraps.
            MemoryUtil.memPutByte(normal, (byte) (x * 127.0F));
            MemoryUtil.memPutByte(normal + 1, (byte) (y * 127.0F));
            MemoryUtil.memPutByte(normal + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    private VertexConsumer shorts(VertexFormatElement element, int u, int v) {
        long address = attribute(element);
        if (address != 0) {
            MemoryUtil.memPutShort(address, (short) u);
            MemoryUtil.memPutShort(address + 2, (short) v);
        }
        return this;
    }

    /** The address of the element in the current vertex, or 0 when the format lacks it. */
    private long attribute(VertexFormatElement element) {
        if (vertices == 0) throw new IllegalStateException("Not building a vertex");
        int offset = format.getOffset(element);
        return offset < 0 ? 0 : vertex + offset;
    }

    /** Ends the batch: null when it has no vertex. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Buffer was already built");
        building = false;
        if (vertices == 0) return null;
        return new MeshData(storage.build(), new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode,
                VertexFormat.IndexType.least(vertices)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("Buffer of " + format + " has no vertex");
        return mesh;
    }
}
