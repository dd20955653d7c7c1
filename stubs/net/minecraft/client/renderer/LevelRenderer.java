// Stand-in for Minecraft's LevelRenderer: draws the level; the stand-in builds no chunk meshes.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** Asks for every chunk mesh to be rebuilt; there are none here. */
    public void allChanged() {
    }

    /** The packed light at the position: sky light in bits 20..23, block light in bits 4..7. */
    public static int getLightColor(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos) {
        // Minecraft's also applies the block's own light emission and emissive check, which this
        // stub skips.
        return level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos) << 20
                | level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) << 4;
    }

    /** The box's twelve edges as lines; a drawing call, so the stand-in adds none. */
    public static void renderLineBox(com.mojang.blaze3d.vertex.PoseStack poses, com.mojang.blaze3d.vertex.VertexConsumer consumer,
            net.minecraft.world.phys.AABB box, float red, float green, float blue, float alpha) {
    }
}
