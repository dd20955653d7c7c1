/*
 * Draws columns of glyphs rising through a grid of cells, each CELL blocks wide and HEIGHT blocks
 * tall, around the camera, but only while the client level is the detached signal realm. Once per
 * frame, render picks the cells within a square radius and the bands one above and below the
 * camera, culls them against the frustum, and has renderCell write every visible cell into one
 * shared buffer that is drawn in a single call. Column placement, speed, colour and size come from
 * a hash of the cell coordinates, so they stay fixed from frame to frame while game time moves the
 * heads. The previous shader and GL state are captured first and restored in a finally block.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.world.DetachedSignalRealm;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class DetachedSignalRenderer {
    /**
     * renderCell places columns at 1 + unit * 14, which lies in [1, 15), so every column sits
     * inside its 16-block cell.
     */
    private static final int CELL = 16;
    private static final int HEIGHT = 48;
    private static final int[] COLORS = {
            0x71BFFF, 0xBF91FF, 0xF0C77C, 0x7EE6B3, 0xEF9CC7
    };

    private DetachedSignalRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only one stage is handled, so cells are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (!DetachedSignalRealm.isRealm(mc.level) || mc.player == null) return;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = event.getPoseStack();
        net.minecraft.client.renderer.RenderType layer = OmniRenderLayers.detachedSignalStreams();
        GlStateBackup flags = new GlStateBackup();
        ShaderInstance shader = RenderSystem.getShader();
        RenderSystem.backupGlState(flags);
        // Game ticks plus the partial tick, at 20 ticks per second; tick 100 with partial 0.5
        // gives 5.025 seconds.
        double seconds = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(true)) / 20.0;
        boolean reduced = mc.options.particles().get() != ParticleStatus.ALL;
        // With full particles this is a 7x7 grid times 3 bands (147 cells) with 2 columns each;
        // otherwise it is 5x5x3 with 1 column.
        int radius = reduced ? 2 : 3;
        // Flooring before the cast keeps negative coordinates right: x = -1 gives cell -1, where
        // truncation would give 0.
        int cellX = (int) Math.floor(camera.x / CELL);
        int cellZ = (int) Math.floor(camera.z / CELL);
        int bandY = (int) Math.floor(camera.y / HEIGHT);

        poses.pushPose();
        try {
            BufferBuilder mesh = Tesselator.getInstance().begin(layer.mode(), layer.format());
            com.mojang.blaze3d.vertex.VertexConsumer out =
                    layer.format() == DefaultVertexFormat.NEW_ENTITY
                            ? new SingularityShaderVertices(mesh) : mesh;
            for (int x = cellX - radius; x <= cellX + radius; x++)
                for (int z = cellZ - radius; z <= cellZ + radius; z++)
                    for (int band = bandY - 1; band <= bandY + 1; band++) {
                        // Columns drift up to 1 * 1.72 blocks from x in [1, 15), reaching about
                        // -0.72 to 16.72, so 2 blocks of horizontal padding keeps drifted glyphs
                        // from being culled.
                        var bounds = new net.minecraft.world.phys.AABB(
                                x * (double) CELL - 2, band * (double) HEIGHT - 1, z * (double) CELL - 2,
                                (x + 1.0) * CELL + 2, (band + 1.0) * HEIGHT + 1, (z + 1.0) * CELL + 2);
                        if (event.getFrustum().isVisible(bounds))
                            renderCell(poses, out, camera, x, band, z, seconds, reduced ? 1 : 2);
                    }
            MeshData data = mesh.build();
            // With nothing written, for example when every cell is culled, build yields null and
            // the draw is skipped.
            if (data != null) layer.draw(data);
        } finally {
            poses.popPose();
            RenderSystem.setShader(() -> shader);
            RenderSystem.restoreGlState(flags);
        }
    }

    static void renderCell(PoseStack poses, com.mojang.blaze3d.vertex.VertexConsumer out, Vec3 camera,
                           int cellX, int bandY, int cellZ, double seconds, int columns) {
        poses.pushPose();
        // Everything below is in cell-local coordinates, measured from the cell's minimum corner
        // relative to the camera.
        poses.translate(cellX * (double) CELL - camera.x, bandY * (double) HEIGHT - camera.y,
                cellZ * (double) CELL - camera.z);
        for (int column = 0; column < columns; column++) {
            // The seed depends only on cell, band and column index, so each column is the same on
            // every frame.
            long seed = mix(cellX * 73428767L ^ cellZ * 912931L ^ bandY * 438289L ^ column * 19349663L);
            double x = 1 + unit(seed) * 14;
            double z = 1 + unit(mix(seed)) * 14;
            double speed = 1.6 + unit(mix(seed + 1)) * 1.4;
            // Heads rise at speed blocks per second and wrap every HEIGHT blocks; with speed 2, 12
            // seconds and offset 0.5, 12 * 2 / 48 + 0.5 = 1.0 wraps to 0, putting the head at the
            // bottom.
            double phase = fract(seconds * speed / HEIGHT + unit(mix(seed + 2)));
            double head = phase * HEIGHT;
            // floorMod because the seed can be negative.
            int rgb = COLORS[Math.floorMod(seed, COLORS.length)];
            double pixel = 0.09 + unit(mix(seed + 3)) * 0.04;
            Vec3 toward = new Vec3(camera.x - (cellX * (double) CELL + x), 0,
                    camera.z - (cellZ * (double) CELL + z));
            // The tangent is horizontal and perpendicular to the direction to the camera, so
            // glyphs turn toward the viewer; directly above or below the column that direction
            // vanishes and a fixed x axis is used.
            Vec3 tangent = toward.lengthSqr() < 0.001 ? new Vec3(1, 0, 0)
                    : new Vec3(toward.z, 0, -toward.x).normalize();
            for (int row = 0; row < 7; row++) {
                // Seven rows trail below the head, 0.86 blocks apart, and rows outside [0.6,
                // HEIGHT - 0.3] are skipped.
                double y = head - row * 0.86;
                if (y < 0.6 || y > HEIGHT - 0.3) continue;
                double worldX = cellX * (double) CELL + x;
                double worldZ = cellZ * (double) CELL + z;
                double distance = Math.sqrt(camera.distanceToSqr(worldX, bandY * (double) HEIGHT + y, worldZ));
                double edge = Math.min(1, Math.min(y / 2.0, (HEIGHT - y) / 7.0));
                // Opacity is full within 46 blocks and zero beyond 64; at 55 blocks it is (64 -
                // 55) / 18 = 0.5. The edge term fades the bottom 2 and top 7 blocks.
                double fade = Math.clamp((64.0 - distance) / 18.0, 0, 1) * edge;
                // The head row starts at 225, and each lower row loses 25, down to 75 at row 6.
                int alpha = (int) ((225 - row * 25) * fade);
                if (alpha <= 0) continue;
                // Drift grows with the square of the phase, so trails widen as they rise, and
                // lower rows widen more.
                double spread = phase * phase * (1 + row * 0.12);
                Vec3 origin = new Vec3(x + Math.sin(seconds * 0.23 + seed % 127L + row * 0.19) * spread,
                        y, z + Math.cos(seconds * 0.19 + seed % 83L + row * 0.17) * spread);
                // Adding floor(seconds * 2) changes each row's glyph twice per second.
                int glyph = StarOrreryCoreEffects.glyphMask((int) seed + row * 11
                        + (int) Math.floor(seconds * 2));
                StarOrreryCoreEffects.glyph(poses.last(), out, origin, tangent, glyph, pixel,
                        row == 0 ? 0xE6F4FF : rgb, alpha);
            }
        }
        poses.popPose();
    }

    // 64-bit hash finalizer used to derive stable per-cell randomness.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    // Maps the top 53 bits to a double in [0, 1).
    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53;
    }

    /**
     * The result lies in [0, 1) for negative input too: -0.25 gives 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }
}
