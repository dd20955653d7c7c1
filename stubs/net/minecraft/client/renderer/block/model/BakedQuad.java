// Stand-in for Minecraft's BakedQuad: one baked face of a model, eight ints per vertex (position, colour, texture, light, normal).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int[] vertices;

    public BakedQuad(int[] vertices) {
        this.vertices = vertices;
    }

    public int[] getVertices() {
        return vertices;
    }
}
