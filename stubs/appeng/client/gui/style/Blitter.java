// Stand-in for AE2's Blitter: a source rectangle of a texture drawn to a destination rectangle; drawing does nothing.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class Blitter {
    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;
    private int srcX;
    private int srcY;
    private int srcWidth;
    private int srcHeight;
    private int destX;
    private int destY;
    private int destWidth = -1;
    private int destHeight = -1;
    private float opacity = 1F;

    public Blitter(ResourceLocation texture, int textureWidth, int textureHeight) {
        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public Blitter copy() {
        Blitter copy = new Blitter(texture, textureWidth, textureHeight);
        copy.src(srcX, srcY, srcWidth, srcHeight).dest(destX, destY, destWidth, destHeight).opacity(opacity);
        return copy;
    }

    public Blitter src(int x, int y, int width, int height) {
        srcX = x;
        srcY = y;
        srcWidth = width;
        srcHeight = height;
        return this;
    }

    /** Drawn at the source size. */
    public Blitter dest(int x, int y) {
        return dest(x, y, -1, -1);
    }

    public Blitter dest(int x, int y, int width, int height) {
        destX = x;
        destY = y;
        destWidth = width;
        destHeight = height;
        return this;
    }

    public Blitter opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public int getSrcX() {
        return srcX;
    }

    public int getSrcY() {
        return srcY;
    }

    public int getSrcWidth() {
        return srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    /**
     * This stub's blit draws nothing; AE2's draws the source region into the destination at the
     * set opacity.
     */
    public void blit(GuiGraphics graphics) {
    }
}
