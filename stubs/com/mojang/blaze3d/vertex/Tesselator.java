// Stand-in for Minecraft's Tesselator: begins a new vertex batch, each with storage of its own.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(new ByteBufferBuilder(256), mode, format);
    }
}
