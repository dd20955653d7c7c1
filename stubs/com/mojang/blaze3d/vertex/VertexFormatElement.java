// Stand-in for Minecraft's VertexFormatElement: one vertex attribute and the bytes it takes; elements are told apart by identity.
package com.mojang.blaze3d.vertex;

/**
 * Each element holds only a byte size, unlike Minecraft's VertexFormatElement, which also records
 * a component type, usage and count.
 */
public final class VertexFormatElement {
    public static final VertexFormatElement POSITION = new VertexFormatElement(12);
    public static final VertexFormatElement COLOR = new VertexFormatElement(4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(8);
    public static final VertexFormatElement UV1 = new VertexFormatElement(4);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(3);

    private final int byteSize;

    private VertexFormatElement(int byteSize) {
        this.byteSize = byteSize;
    }

    public int byteSize() {
        return byteSize;
    }
}
