// Stand-in for Minecraft's LightTexture: packed light values (block light in the low 16 bits, sky light in the high 16).
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;
}
