// Stand-in for Minecraft's BufferBuilder: counts the vertices of one batch and builds it once; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Buffer was already built");
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    /** Ends the batch: null when it has no vertex. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Buffer was already built");
        building = false;
        return vertices == 0 ? null : new MeshData(mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("Buffer of " + format + " has no vertex");
        return mesh;
    }
}
