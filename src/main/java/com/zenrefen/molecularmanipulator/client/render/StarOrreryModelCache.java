/*
 * Caches each model's baked quads as a private copy of vertex bytes in the entity vertex format,
 * and on each draw rewrites position, color, light and normals for the current pose into a
 * reusable output buffer. That output is pushed in bulk through a Sodium vertex writer, or the
 * caller is told to fall back. When shaders are on and the Iris mapping is readable, draws go to
 * the GPU models instead. Callers run prepare before submitting; it drops every mesh and GPU model
 * when the shader flag or the Iris mapping object changes. Meshes and outputs own native memory
 * that only close releases.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Per shader mode cache of baked model quads, their GPU models, and reusable CPU-transformed
 * vertex copies. The cache is cleared whenever the shader mode or Iris material mapping changes.
 */
final class StarOrreryModelCache implements AutoCloseable {

    /**
     * Resolved once when the class loads; null when Iris is absent or its settings class does not
     * match what the lookup expects.
     */
    private static final MethodHandle IRIS_MATERIALS = irisMaterials();
    /**
     * Baked on the first request for an id and kept until close, so quads passed later for the
     * same id are ignored.
     */
    private final Map<ModelResourceLocation, Mesh> meshes = new HashMap<>();
    private final StarOrreryGpuModels gpu = new StarOrreryGpuModels();
    private boolean shaders;
    /** Iris block state id mapping in use; null outside Iris or without shaders. */
    private Object materials;

    /**
     * Reads the Iris mapping only when shaders are requested and the handle exists, and compares
     * it by reference: a new mapping object with equal contents still clears every cache.
     */
    void prepare(boolean shaderSupport) {
        Object activeMaterials = null;
        if (shaderSupport && IRIS_MATERIALS != null) {
            try {
                activeMaterials = (Object) IRIS_MATERIALS.invokeExact();
            } catch (Throwable failure) {
                throw new IllegalStateException("Cannot read Iris material mapping", failure);
            }
        }
        // Nothing changed, so the baked meshes and GPU models stay valid.
        if (shaders == shaderSupport && materials == activeMaterials) return;
        // Must run before the assignments below, because close resets shaders to false and
        // materials to null.
        close();
        shaders = shaderSupport;
        materials = activeMaterials;
    }

    boolean gpuActive() {
        return gpu.active();
    }

    /** Submit through the GPU models; false means the caller has to fall back. */
    boolean submitGpu(
            ModelResourceLocation id, List<BakedQuad> quads, MultiBufferSource sink,
            RenderType layer, PoseStack.Pose pose, int light, float brightness, float alpha) {
        // The GPU path is used only when shaders are on and the Iris handle exists; otherwise
        // gpu.submit is not called and false is returned.
        return shaders && IRIS_MATERIALS != null
                && gpu.submit(id, quads, sink, layer, pose, light, brightness, alpha);
    }

    Mesh mesh(ModelResourceLocation id, List<BakedQuad> quads) {
        // The quads are read only the first time an id is seen.
        return meshes.computeIfAbsent(id, ignored -> Mesh.bake(quads));
    }

    /**
     * Transforms the cached mesh and pushes it through Sodium's vertex writer; false when the
     * consumer is not a Sodium-backed BufferBuilder of the same vertex format.
     */
    boolean submit(ModelResourceLocation id, List<BakedQuad> quads, VertexConsumer consumer,
                   PoseStack.Pose pose, int light, float brightness, float alpha) {
        // Because && binds tighter than ||, this refuses when shaders are on without the Iris
        // handle, or when the consumer is not a BufferBuilder.
        if (shaders && IRIS_MATERIALS == null || !(consumer instanceof BufferBuilder)) return false;
        var writer = SodiumVertexBatch.of(consumer);
        if (writer == null) return false;
        var source = mesh(id, quads);
        try {
            // Formats are compared by reference; meshes are baked in NEW_ENTITY, so a writer using
            // any other format object falls back.
            if (writer.format() != source.format) return false;
            // Writes into the mesh's default output, which the next transform overwrites, so the
            // push has to happen before this mesh is submitted again.
            source.transform(pose, light, brightness, alpha);
            // The stack frame gives the writer scratch memory and is popped right after the push.
            try (var stack = MemoryStack.stackPush()) {
                writer.push(stack, source.transformedAddress(), source.count);
            }
            return true;
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot submit cached star_orrery model " + id, failure);
        }
    }

    @Override
    public void close() {
        // After the meshes are freed the map is emptied, so a later mesh call bakes again instead
        // of returning freed memory.
        gpu.close();
        meshes.values().forEach(Mesh::close);
        meshes.clear();
        materials = null;
        shaders = false;
    }

    /**
     * A baked mesh and its reusable default output. A transform writes the posed position, the
     * view color, the brighter of scene and baked light per channel, and the transformed normal
     * (and tangent, when the format has one).
     */
    static final class Mesh implements AutoCloseable {
        /**
         * Passed to putBulkData as full per-corner brightness and zero per-corner light, so baking
         * adds no shading of its own; transform applies brightness and scene light later.
         */
        private static final float[] BRIGHTNESS = {1, 1, 1, 1};
        private static final int[] DARK = {0, 0, 0, 0};

        /** A separately owned copy of the mesh vertices that transforms write into. */
        static final class Output implements AutoCloseable {
            private final Mesh mesh;
            private final ByteBuffer buffer;
            private final long address;
            private final Vector3f transformed = new Vector3f();
            /**
             * These remember the quantized color and scene light last written into this output, so
             * transform can skip rewriting bytes that have not changed.
             */
            private boolean colorInitialized, lightInitialized, closed;
            private byte lastChannel, lastOpacity;
            private int lastSceneLight;

            /**
             * Starts as a full copy of the mesh's source vertices, so bytes that transform never
             * touches, such as texture coordinates, are already correct; the allocation is freed
             * if the copy fails.
             */
            private Output(Mesh mesh) {
                this.mesh = mesh;
                buffer = MemoryUtil.memAlloc(mesh.bytes());
                address = MemoryUtil.memAddress(buffer);
                try {
                    MemoryUtil.memCopy(MemoryUtil.memAddress(mesh.vertices), address, mesh.bytes());
                } catch (RuntimeException | Error failure) {
                    MemoryUtil.memFree(buffer);
                    throw failure;
                }
            }

            ByteBuffer buffer() { return buffer; }
            long address() { return address; }
            /**
             * Idempotent, so a second close never frees the buffer twice.
             */
            @Override public void close() {
                if (closed) return;
                closed = true;
                MemoryUtil.memFree(buffer);
            }
        }

        final VertexFormat format;
        final int count;
        private final ByteBuffer vertices;
        private final Output defaultOutput;
        /**
         * One flag per vertex: true means pose.transformNormal, which renormalizes; false means
         * multiplying by the normal matrix without renormalizing.
         */
        private final boolean[] normalizeNormals;
        /**
         * One flag per quad, true when the quad's four vertices share a normal and normal mode, so
         * transform computes that normal once.
         */
        private final boolean[] uniformNormals;
        /**
         * Byte offsets within one vertex; tangent is -1 when the format has no at_tangent element,
         * which selects the non-tangent paths in transform.
         */
        private final int stride, position, color, light, normal, tangent;
        private boolean closed;

        Mesh(MeshData baked) {
            // Every vertex gets the non-renormalizing normal mode.
            this(baked, new boolean[baked.drawState().vertexCount()]);
        }

        private Mesh(MeshData baked, boolean[] normalModes) {
            format = baked.drawState().format();
            count = baked.drawState().vertexCount();
            normalizeNormals = normalModes;
            // Rounds up to whole quads: 10 vertices give 3 slots, and the last, partial slot stays
            // false.
            uniformNormals = new boolean[(count + 3) >>> 2];
            stride = format.getVertexSize();
            position = format.getOffset(VertexFormatElement.POSITION);
            color = format.getOffset(VertexFormatElement.COLOR);
            light = format.getOffset(VertexFormatElement.UV2);
            normal = format.getOffset(VertexFormatElement.NORMAL);
            tangent = format.getElements().stream()
                    .filter(element -> format.getElementName(element).equals("at_tangent"))
                    .mapToInt(format::getOffset).findFirst().orElse(-1);

            // The vertex bytes are copied into owned memory because the MeshData is closed as soon
            // as bake returns.
            var owned = MemoryUtil.memAlloc(bytes());
            try {
                MemoryUtil.memCopy(MemoryUtil.memAddress(baked.vertexBuffer()),
                        MemoryUtil.memAddress(owned), bytes());
                vertices = owned;
                detectUniformNormals();
                // Created last, because Output copies the vertices, which must already be in
                // place.
                defaultOutput = newOutput();
            } catch (RuntimeException | Error failure) {
                MemoryUtil.memFree(owned);
                throw failure;
            }
        }

        static Mesh bake(List<BakedQuad> baked) {
            try (var bufferSource = new ByteBufferBuilder(
                    Math.max(256, baked.size() * 4 * DefaultVertexFormat.NEW_ENTITY.getVertexSize()))) {
                var builder = new BufferBuilder(bufferSource, VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.NEW_ENTITY);
                // Sodium is detected by whether a writer can be obtained for this builder.
                boolean preparesBakedNormal = SodiumVertexBatch.of(builder) != null;
                var normalModes = new boolean[baked.size() * 4];
                var identity = new PoseStack();
                int vertex = 0;
                for (var quad : baked) {
                    builder.putBulkData(identity.last(), quad, BRIGHTNESS, 1, 1, 1, 1,
                            DARK, OverlayTexture.NO_OVERLAY, false);
                    boolean quadHasBakedNormal = false;
                    int[] data = quad.getVertices();
                    for (int corner = 0; corner < 4; corner++, vertex++) {
                        // corner << 3 | 7 selects the eighth int of each corner's eight-int block;
                        // any nonzero low 24 bits count. The flag accumulates: if only corner 2
                        // has one, then without Sodium corners 0 and 1 renormalize and corners 2
                        // and 3 do not.
                        quadHasBakedNormal |= (data[corner << 3 | 7] & 0xffffff) != 0;
                        // With Sodium, or until this quad has shown a packed normal, the normal
                        // is re-normalized after transforming.
                        normalModes[vertex] = preparesBakedNormal || !quadHasBakedNormal;
                    }
                }
                // The captured MeshData is closed once the Mesh has copied what it needs.
                try (MeshData captured = builder.buildOrThrow()) {
                    return new Mesh(captured, normalModes);
                }
            }
        }

        int bytes() { return count * stride; }
        /** Valid until close and until the next transform into the default output. */
        long transformedAddress() { return defaultOutput.address(); }
        /** Valid until close and until the next transform into the default output. */
        ByteBuffer transformed() { return defaultOutput.buffer(); }

        /** Creates a separate output; the caller is responsible for closing it. */
        Output newOutput() {
            if (closed) throw new IllegalStateException("Mesh is closed");
            return new Output(this);
        }

        /**
         * Overwrites the default output that transformedAddress and transformed expose.
         */
        void transform(PoseStack.Pose pose, int sourceLight, float brightness, float alpha) {
            transform(defaultOutput, pose, sourceLight, brightness, alpha);
        }

        void transform(Output target, PoseStack.Pose pose, int sourceLight, float brightness,
                       float alpha) {
            if (target.mesh != this) throw new IllegalArgumentException("Output belongs to another mesh");
            if (closed || target.closed) throw new IllegalStateException("Mesh or output is closed");
            long src = MemoryUtil.memAddress(vertices), dst = target.address;
            Vector3f reusedDirection = target.transformed;
            // Quantized by truncation: brightness 0.5 gives 127, and 1 gives 255.
            byte channel = (byte) (brightness * 255f);
            byte opacity = (byte) (alpha * 255f);
            // Multiplying by 0x00010101 copies the channel into the three low bytes; opacity fills
            // the top byte, so channel 127 at full alpha packs as 0xFF7F7F7F.
            int packedColor = Byte.toUnsignedInt(channel) * 0x00010101
                    | Byte.toUnsignedInt(opacity) << 24;
            boolean updateColor = !target.colorInitialized
                    || channel != target.lastChannel || opacity != target.lastOpacity;
            boolean updateLight = !target.lightInitialized || sourceLight != target.lastSceneLight;
            var matrix = pose.pose();
            // A pose with a negative determinant mirrors the geometry, so in tangent formats the
            // normal is negated.
            boolean negatesTangent = tangent >= 0 && matrix.determinant3x3() < 0;
            int packedNormal = 0, packedTangent = 0;
            for (int i = 0; i < count; i++, src += stride, dst += stride) {
                matrix.transformPosition(MemoryUtil.memGetFloat(src + position),
                        MemoryUtil.memGetFloat(src + position + 4),
                        MemoryUtil.memGetFloat(src + position + 8), reusedDirection);
                MemoryUtil.memPutFloat(dst + position, reusedDirection.x);
                MemoryUtil.memPutFloat(dst + position + 4, reusedDirection.y);
                MemoryUtil.memPutFloat(dst + position + 8, reusedDirection.z);
                if (updateColor) MemoryUtil.memPutInt(dst + color, packedColor);
                if (updateLight) {
                    // Each 16-bit half takes the larger of scene and baked light: source
                    // 0x00F000A0 with baked 0x00500030 gives 0x00F000A0.
                    int bakedLight = MemoryUtil.memGetInt(src + light);
                    MemoryUtil.memPutInt(dst + light,
                            Math.max(sourceLight & 0xffff, bakedLight & 0xffff)
                                    | Math.max(sourceLight >>> 16, bakedLight >>> 16) << 16);
                }
                if (tangent >= 0) {
                    // In tangent formats the normal and tangent are computed once, from each
                    // quad's first vertex, and reused for its other three vertices.
                    if ((i & 3) == 0) {
                        pose.transformNormal(unpack(src + normal), unpack(src + normal + 1),
                                unpack(src + normal + 2), reusedDirection);
                        if (negatesTangent) reusedDirection.negate();
                        packedNormal = packDirection(reusedDirection);

                        matrix.transformDirection(unpack(src + tangent), unpack(src + tangent + 1),
                                unpack(src + tangent + 2), reusedDirection);
                        // Normalizing a zero vector would give NaN, so a zero tangent is packed as
                        // zero.
                        if (reusedDirection.lengthSquared() > 0) reusedDirection.normalize();
                        packedTangent = packDirection(reusedDirection);
                    }
                    putDirection(dst + normal, packedNormal);
                    putDirection(dst + tangent, packedTangent);
                } else if (uniformNormals[i >>> 2]) {
                    if ((i & 3) == 0) {
                        if (normalizeNormals[i]) pose.transformNormal(unpack(src + normal),
                                unpack(src + normal + 1), unpack(src + normal + 2),
                                reusedDirection);
                        else pose.normal().transform(unpack(src + normal),
                                unpack(src + normal + 1), unpack(src + normal + 2),
                                reusedDirection);
                        packedNormal = packDirection(reusedDirection);
                    }
                    putDirection(dst + normal, packedNormal);
                } else {
                    if (normalizeNormals[i]) pose.transformNormal(unpack(src + normal),
                            unpack(src + normal + 1), unpack(src + normal + 2),
                            reusedDirection);
                    else pose.normal().transform(unpack(src + normal),
                            unpack(src + normal + 1), unpack(src + normal + 2), reusedDirection);
                    putDirection(dst + normal, packDirection(reusedDirection));
                }
            }
            // The caches are updated only after every vertex has been written.
            if (updateColor) {
                target.colorInitialized = true;
                target.lastChannel = channel;
                target.lastOpacity = opacity;
            }
            if (updateLight) {
                target.lightInitialized = true;
                target.lastSceneLight = sourceLight;
            }
        }

        private void detectUniformNormals() {
            // The tangent path never reads uniformNormals, so it stays all false.
            if (tangent >= 0) return;
            long address = MemoryUtil.memAddress(vertices) + normal;
            for (int quad = 0; quad < uniformNormals.length; quad++) {
                int first = quad << 2;
                // A trailing partial quad is skipped and keeps the per-vertex path.
                if (first + 3 >= count) continue;
                long base = address + (long) first * stride;
                byte x = MemoryUtil.memGetByte(base), y = MemoryUtil.memGetByte(base + 1),
                        z = MemoryUtil.memGetByte(base + 2);
                // A quad can share one normal only if all four vertices also use the same normal
                // mode.
                boolean shared = normalizeNormals[first] == normalizeNormals[first + 1]
                        && normalizeNormals[first] == normalizeNormals[first + 2]
                        && normalizeNormals[first] == normalizeNormals[first + 3];
                for (int vertex = 1; vertex < 4 && shared; vertex++) {
                    long candidate = base + (long) vertex * stride;
                    shared = x == MemoryUtil.memGetByte(candidate)
                            && y == MemoryUtil.memGetByte(candidate + 1)
                            && z == MemoryUtil.memGetByte(candidate + 2);
                }
                uniformNormals[quad] = shared;
            }
        }

        private static float unpack(long address) {
            // Reads a signed byte: 127 gives 1.0, -127 gives -1.0, and -128 gives slightly below
            // -1.
            return MemoryUtil.memGetByte(address) / 127f;
        }
        private static int packDirection(Vector3f direction) {
            return Byte.toUnsignedInt(pack(direction.x))
                    | Byte.toUnsignedInt(pack(direction.y)) << 8
                    | Byte.toUnsignedInt(pack(direction.z)) << 16;
        }
        /**
         * Writes only three bytes, leaving the fourth byte of the element as the source copy had
         * it.
         */
        private static void putDirection(long address, int value) {
            MemoryUtil.memPutByte(address, (byte) value);
            MemoryUtil.memPutByte(address + 1, (byte) (value >>> 8));
            MemoryUtil.memPutByte(address + 2, (byte) (value >>> 16));
        }
        private static byte pack(float value) {
            // Clamped to [-1, 1], then scaled and truncated: 0.5 becomes 63 and 1.0 becomes 127.
            return (byte) (Math.clamp(value, -1, 1) * 127f);
        }

        /**
         * Idempotent; it frees the source vertices and the default output, but outputs from
         * newOutput must be closed by their owners.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            MemoryUtil.memFree(vertices);
            defaultOutput.close();
        }
    }

    /**
     * The handle is bound to the static INSTANCE and typed as returning Object, which matches the
     * (Object) invokeExact call in prepare. A missing class quietly yields null; any other
     * reflective failure is logged through the rate-limited log and also yields null.
     */
    private static MethodHandle irisMaterials() {
        try {
            var settings = Class.forName(
                    "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            return MethodHandles.lookup()
                    .unreflect(settings.getMethod("getBlockStateIds"))
                    .bindTo(settings.getField("INSTANCE").get(null))
                    .asType(MethodType.methodType(Object.class));
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException incompatible) {
            RateLimitedLog.warn("Iris material-aware model caching unavailable: {}",
                    incompatible.toString());
            return null;
        }
    }
}
