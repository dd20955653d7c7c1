// Stand-in for Minecraft's VertexFormat: the named attributes of a vertex, their byte offsets and the vertex size; nothing is uploaded.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final Map<VertexFormatElement, Integer> offsets = new IdentityHashMap<>();
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names, int padding) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        int offset = 0;
        for (VertexFormatElement element : elements) {
            offsets.put(element, offset);
            offset += element.byteSize();
        }
        vertexSize = offset + padding;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** The element's byte offset in a vertex, or -1 when the format has no such element. */
    public int getOffset(VertexFormatElement element) {
        return offsets.getOrDefault(element, -1);
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public String getElementName(VertexFormatElement element) {
        return names.get(elements.indexOf(element));
    }

    /** Points the bound vertex array at this layout; no GL call is made here. */
    public void setupBufferState() {
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private int padding;

        private Builder() {
        }

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            return this;
        }

        public Builder padding(int bytes) {
            padding += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, names, padding);
        }
    }

    /**
     * Only QUADS exists in this stub, unlike Minecraft's Mode, which also has line and triangle
     * modes.
     */
    public enum Mode {
        QUADS;

        /** Quads are drawn as two triangles: six indices for every four vertices. */
        public int indexCount(int vertices) {
            return vertices / 4 * 6;
        }
    }

    public enum IndexType {
        SHORT(GL11.GL_UNSIGNED_SHORT, 2),
        INT(GL11.GL_UNSIGNED_INT, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }

        /** The narrowest type that can index the given number of vertices. */
        public static IndexType least(int vertices) {
            return (vertices & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
