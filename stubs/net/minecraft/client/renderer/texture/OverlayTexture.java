// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates that leave a vertex untinted.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
