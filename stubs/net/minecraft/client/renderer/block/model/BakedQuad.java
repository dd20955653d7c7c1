// Stand-in for Minecraft's BakedQuad: one baked face of a model, eight ints per vertex (position, colour, texture, light, normal).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Carries no tint index, face direction or shade flag, unlike Minecraft's quad.
 */
public class BakedQuad {
    private final int[] vertices;
    private final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices) {
        this(vertices, null);
    }

    public BakedQuad(int[] vertices, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.sprite = sprite;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }

    public int[] getVertices() {
        return vertices;
    }
}
