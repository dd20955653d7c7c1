/*
 * These tests cover the compact colour-and-material vertex path. SingularityShaderVertices writes
 * into builders in COLOR_MATERIAL_FORMAT. GpuEffectSorting orders the quad indices back to front,
 * either at once or through a SealedQuadSorting pool running on a worker thread.
 * PreparedColorVertices records a frame once and replays it into targets whose format or materials
 * differ. Helpers build a compact builder, emit unit quads, and read back vertex bytes and 16-bit
 * indices.
 */
package com.zenrefen.molecularmanipulator.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

class EffectVerticesTest {
    /**
     * Its three 16-bit groups are the materials that the assertions read back as the shorts 5, 2
     * and 7, from the lowest group up.
     */
    private static final long MATERIALS = 0x0007_0002_0005L;

    @Test
    void compactQuadsSortBackToFrontOnTheRenderThreadAndOnWorkers() {
        BufferBuilder builder = compact();
        VertexConsumer out = new SingularityShaderVertices(builder, MATERIALS);
        // Quads go in at z −1, −5 and −3, so quad 0 is nearest, quad 1 farthest and quad 2 in
        // between.
        for (float z : new float[] {-1.0F, -5.0F, -3.0F}) quad(out, z, 0xFFFFFFFF);
        try (MeshData mesh = builder.buildOrThrow(); ByteBufferBuilder indices = new ByteBufferBuilder(64)) {
            assertTrue(GpuEffectSorting.owns(mesh.drawState()));
            try (GpuEffectSorting.MeshState now = new GpuEffectSorting.MeshState(null)) {
                now.sort(mesh.vertexBuffer(), mesh.drawState(), indices, VertexSorting.DISTANCE_TO_ORIGIN);
                // Back to front: quad 1 (vertices 4 to 7), then quad 2 (8 to 11), then quad 0 (0
                // to 3). Each quad is split into two triangles as a, b, c, c, d, a.
                assertArrayEquals(new int[] {4, 5, 6, 6, 7, 4, 8, 9, 10, 10, 11, 8, 0, 1, 2, 2, 3, 0},
                        indices(now.result().byteBuffer()));
            }

            ExecutorService worker = Executors.newSingleThreadExecutor();
            // The pool runs its jobs on the single worker, and the factory given to the MeshState
            // hands every draw to this pool.
            SealedQuadSorting.Pool pool = new SealedQuadSorting.Pool(worker, 8, 1 << 20);
            try (GpuEffectSorting.MeshState later = new GpuEffectSorting.MeshState(null, (draw, sorting) -> pool)) {
                later.sort(mesh.vertexBuffer(), mesh.drawState(), indices, VertexSorting.ORTHOGRAPHIC_Z);
                // While the mesh state is open, its sort counts as one active job in the pool.
                assertEquals(1, pool.activeJobs());
                int[] order = indices(later.result().byteBuffer());
                // Reading the result yields the same order as the direct sort: the farthest quad
                // first (index 4) and the nearest last (index 0 at position 12).
                assertEquals(4, order[0]);
                assertEquals(0, order[12]);
            }
            // Closing the mesh's sorting releases the job and its reserved bytes.
            assertEquals(0, pool.activeJobs());
            assertEquals(0L, pool.reservedBytes());
            pool.close();
        }
    }

    @Test
    void preparedColoursTakeTheStrideAndMaterialsTheTargetAsksFor() {
        // Closing the try block closes the recorder along with any frame it still holds.
        try (PreparedColorVertices colors = new PreparedColorVertices()) {
            BufferBuilder first = compact();
            // begin hands out the recording consumer, and submit replays what it recorded into the
            // target.
            quad(colors.begin(), -2.0F, 0xFF112233);
            colors.submit(new SingularityShaderVertices(first, MATERIALS));
            ByteBuffer written = first.buildOrThrow().vertexBuffer();
            // The compact record puts x at 0, z at 8, RGBA bytes at 12 to 15 and the material
            // shorts at 16, 18 and 20, with a 24-byte stride.
            assertVertex(written, 0, -0.5F, 0x11, 0x22, 0x33, 0xFF);
            assertEquals(5, written.getShort(16));
            assertEquals(2, written.getShort(18));
            assertEquals(7, written.getShort(20));

            // The next frame is recorded at the compact stride with the first target's materials,
            // which it keeps even when handed to a target of other materials.
            BufferBuilder second = compact();
            quad(colors.begin(), -2.0F, 0x80445566);
            // This target is built with materials 9, but the replayed vertices still carry the
            // first target's 5 and 7.
            colors.submit(new SingularityShaderVertices(second, 9L));
            written = second.buildOrThrow().vertexBuffer();
            // The vertex at 24 is the quad's second vertex, so its x is 0.5.
            assertVertex(written, 24, 0.5F, 0x44, 0x55, 0x66, 0x80);
            assertEquals(5, written.getShort(24 + 16));
            assertEquals(7, written.getShort(24 + 20));

            // A plain target reads the compact record back as position and colour.
            BufferBuilder plain = new BufferBuilder(new ByteBufferBuilder(64), VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            quad(colors.begin(), -2.0F, 0xFF778899);
            // count reports the four vertices recorded for the current frame.
            assertEquals(4, colors.count());
            colors.submit(plain);
            written = plain.buildOrThrow().vertexBuffer();
            // POSITION_COLOR uses 16 bytes a vertex, so 4 vertices fill 64 bytes and the second
            // vertex starts at 16.
            assertEquals(64, written.remaining());
            assertVertex(written, 16, 0.5F, 0x77, 0x88, 0x99, 0xFF);
        }
    }

    private static BufferBuilder compact() {
        return new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS,
                SingularityVertexLayout.COLOR_MATERIAL_FORMAT);
    }

    /** A unit square facing the camera at depth z. */
    private static void quad(VertexConsumer out, float z, int argb) {
        out.addVertex(-0.5F, -0.5F, z).setColor(argb);
        out.addVertex(0.5F, -0.5F, z).setColor(argb);
        out.addVertex(0.5F, 0.5F, z).setColor(argb);
        out.addVertex(-0.5F, 0.5F, z).setColor(argb);
    }

    private static void assertVertex(ByteBuffer vertices, int at, float x, int red, int green, int blue, int alpha) {
        // Only x and z are checked; z is fixed at −2 because every quad in that test is drawn at
        // that depth.
        assertEquals(x, vertices.getFloat(at));
        assertEquals(-2.0F, vertices.getFloat(at + 8));
        // Each colour byte is masked to 0 to 255 so that values of 0x80 and above compare
        // correctly.
        assertArrayEquals(new int[] {red, green, blue, alpha}, new int[] {vertices.get(at + 12) & 0xFF,
                vertices.get(at + 13) & 0xFF, vertices.get(at + 14) & 0xFF, vertices.get(at + 15) & 0xFF});
    }

    private static int[] indices(ByteBuffer shorts) {
        int[] values = new int[shorts.remaining() / 2];
        // Indices are read at absolute offsets, so the buffer's position isn't moved.
        for (int index = 0; index < values.length; index++) values[index] = shorts.getShort(index * 2);
        return values;
    }
}
