/*
 * These tests check what the client start-up registered: renderers for the warp pad, the cradle
 * and the lab effects entity, plus the lantern subscriber. They then capture the vertices that
 * WarpPadEffects and EndWarpPadRenderer emit, through a Recorder consumer. From those they check
 * vertex counts, ring radii and colours over time, and the glyph UVs.
 */
package com.zenrefen.molecularmanipulator.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.block.WarpPadGeometry;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.zenrefen.molecularmanipulator.registry.WarpContent;

import host.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

class RenderersTest {
    @Test
    void theClientStartRegistersTheWarpPadObservationRingAndLanternRenderers() {
        StandInHost.Game game = TestGame.get();
        BlockEntityRenderDispatcher blockEntities = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        BlockPos pos = new BlockPos(900, 70, 900);
        // A fresh block entity is created only to look up its renderer; it is never placed in the
        // level.
        assertInstanceOf(EndWarpPadRenderer.class, blockEntities.getRenderer(
                WarpContent.WARP_PAD_BE.get().create(pos, WarpContent.WARP_PAD.get().defaultBlockState())));
        assertInstanceOf(HighEnergyLabCradleRenderer.class, blockEntities.getRenderer(
                HighEnergyLabContent.CRADLE_BE.get().create(pos, HighEnergyLabContent.INPUT_CRADLE.get().defaultBlockState())));
        assertInstanceOf(HighEnergyLabRenderer.class, Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(HighEnergyLabContent.EFFECTS.get().create(game.server().overworld())));
        // The lantern renderer isn't a dispatcher entry, so it is found by class name among the
        // game's subscribers.
        assertTrue(game.subscribers().contains(LanternSimulationRenderer.class.getName()));
    }

    @Test
    void theChargingRingContractsAsKeysLockAndTheArrivalRingWidensAndFades() {
        // At tick 14 of 28 the eased progress is 0.5: the gold ring is at 1.12 - 0.46, fully faded
        // in, and keys 0 and 1 have locked (key 2 locks from tick 15).
        Recorder charging = record(1, 14F);
        // The first 1024 points form the ring that assertRing measures.
        assertEquals(2 * 1024 + 2 * 4 * 8 + 8 * 8, charging.points.size());
        // 1.12 − 0.46 = 0.66, drawn at alpha 170.
        assertRing(charging, 0.66, 170 << 24 | 0xf1cc83);
        // At tick 8 of 16 the light ring has grown to 0.20 + 0.47 and lost half its alpha.
        Recorder arriving = record(2, 8F);
        assertEquals(2 * 1024 + 768, arriving.points.size());
        // 0.20 + 0.47 = 0.67, drawn at alpha 110.
        assertRing(arriving, 0.67, 110 << 24 | 0xccf6df);
        // At tick 16 of 16 the arrival effect has ended and emits no vertices.
        assertTrue(record(2, 16F).points.isEmpty());
    }

    @Test
    void eachKeyShowsItsGlyphsCellOfThePadAtlas() {
        TestGame.get();
        Recorder out = new Recorder();
        // Every render type is sent to the one recorder, with partial tick 0 and zero light and
        // overlay.
        new EndWarpPadRenderer(null).render(WarpContent.WARP_PAD_BE.get().create(BlockPos.ZERO,
                WarpContent.WARP_PAD.get().defaultBlockState()), 0F, new PoseStack(), type -> out, 0, 0);
        // Every key starts at glyph 0, the atlas's top-left cell of 4 by 4 texels out of 16.
        assertEquals(3 * 4, out.uvs.size());
        // Both u and v take only the values 0 and 0.25, a 4-by-16 cell in the top-left corner.
        assertEquals(Set.of(0F, 0.25F), out.uvs.stream().map(uv -> uv[0]).collect(Collectors.toSet()));
        assertEquals(Set.of(0F, 0.25F), out.uvs.stream().map(uv -> uv[1]).collect(Collectors.toSet()));
    }

    private static Recorder record(int phase, float age) {
        Recorder out = new Recorder();
        // Phase 1 is the charging effect and phase 2 the arrival effect, as the tests above use
        // them.
        WarpPadEffects.render(new PoseStack(), out, phase, age);
        return out;
    }

    /** The first 64-segment torus lies at the radius, its 0.012 tube either side, in one colour. */
    private static void assertRing(Recorder out, double radius, int argb) {
        // The ring is centred on the standing offset raised by 0.035.
        Vec3 centre = WarpPadGeometry.STANDING_OFFSET.add(0, 0.035, 0);
        double near = Double.MAX_VALUE;
        double far = 0;
        // Only the first 1024 points are checked, the first torus.
        for (int i = 0; i < 1024; i++) {
            Vec3 offset = out.points.get(i).subtract(centre);
            // Distance is measured in the horizontal plane only, so near and far are the tube's
            // inner and outer edges whatever its height.
            double distance = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
            near = Math.min(near, distance);
            far = Math.max(far, distance);
            assertEquals(argb, out.colors.get(i));
        }
        assertEquals(radius - 0.012, near, 1.0E-4);
        assertEquals(radius + 0.012, far, 1.0E-4);
    }

    /**
     * Positions, colours and UVs go into separate lists, so their indices line up only when every
     * vertex sets each attribute.
     */
    private static final class Recorder implements VertexConsumer {
        final List<Vec3> points = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final List<float[]> uvs = new ArrayList<>();

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            points.add(new Vec3(x, y, z));
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The channels are packed as ARGB so that they compare directly with literals such as
            // 170 << 24 | 0xf1cc83.
            colors.add(alpha << 24 | red << 16 | green << 8 | blue);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            uvs.add(new float[] {u, v});
            return this;
        }

        /**
         * The second UV set, the light UVs and the normals are accepted and discarded.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }

        @Override public VertexConsumer setUv2(int u, int v) { return this; }

        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
