// Stand-in for Minecraft's LevelRenderer: draws the level; the stand-in builds no chunk meshes.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** Asks for every chunk mesh to be rebuilt; there are none here. */
    public void allChanged() {
    }
}
