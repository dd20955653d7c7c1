// Stand-in for Minecraft's LevelRenderer: draws the level; the stand-in builds no chunk meshes.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** Asks for every chunk mesh to be rebuilt; there are none here. */
    public void allChanged() {
    }

    /** The box's twelve edges as lines; a drawing call, so the stand-in adds none. */
    public static void renderLineBox(com.mojang.blaze3d.vertex.PoseStack poses, com.mojang.blaze3d.vertex.VertexConsumer consumer,
            net.minecraft.world.phys.AABB box, float red, float green, float blue, float alpha) {
    }
}
