// Stand-in for AE2's Icon: the GUI icons the mod names, each a region of AE2's states.png.
package appeng.client.gui;

import net.minecraft.resources.ResourceLocation;

public enum Icon {
    BACKGROUND_ENCODED_PATTERN(240, 112),
    BACKGROUND_BLANK_PATTERN(240, 128),
    BACKGROUND_SINGULARITY(240, 160),
    // Where AE2's sheet holds the cog icons is not known here; the stand-in has no states.png.
    COG(0, 0),
    COG_DISABLED(16, 0);

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2", "textures/guis/states.png");

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    Icon(int x, int y) {
        this.x = x;
        this.y = y;
        this.width = 16;
        this.height = 16;
    }

    public appeng.client.gui.style.Blitter getBlitter() {
        return new appeng.client.gui.style.Blitter(TEXTURE, 256, 256).src(x, y, width, height);
    }
}
