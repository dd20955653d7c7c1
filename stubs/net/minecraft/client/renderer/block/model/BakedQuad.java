// Stand-in for Minecraft's BakedQuad: one baked face of a model.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
