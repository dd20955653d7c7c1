// Stand-in for Minecraft's VertexFormat: names the attributes of a vertex; nothing is uploaded.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> attributes;

    public VertexFormat(String... attributes) {
        this.attributes = List.of(attributes);
    }

    @Override
    public String toString() {
        return "VertexFormat" + attributes;
    }

    public enum Mode {
        QUADS
    }
}
