// Stand-in for Minecraft's AbstractTexture: a texture object; binding it does nothing (no GL).
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    public void bind() {
    }
}
