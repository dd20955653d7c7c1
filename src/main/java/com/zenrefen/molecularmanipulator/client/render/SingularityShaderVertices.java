/*
 * Buffers each incoming quad in positions and colors, counting vertices on setColor. On the fourth
 * colour, emit computes face directions and writes the quad to a wrapped consumer or into memory
 * from PreparedEffectVertices.quad. submitPrepared and submitColor accept raw vertex blocks. A
 * block already in the target's layout goes straight to a Sodium writer when the target has one;
 * otherwise replay feeds each vertex back through addVertex and setColor. Batch resets the vertex
 * counter when a pass ends.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Takes effect quads written as position and colour and writes them in the layout its target
 * draws: the compact colour-material format carrying the entity materials, the entity format with
 * full light and a face normal, or a shader layout in prepared storage.
 */
final class SingularityShaderVertices implements VertexConsumer {
    /**
     * Packed light with block and sky light both at 15, full brightness whatever the world light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final SingularityVertexLayout ENTITY = SingularityVertexLayout.of(DefaultVertexFormat.NEW_ENTITY);
    private static final SingularityVertexLayout COMPACT =
            SingularityVertexLayout.of(SingularityVertexLayout.COLOR_MATERIAL_FORMAT);

    private final VertexConsumer target;
    private final PreparedEffectVertices owner;
    /** The layout written: the target's, or the prepared storage's. */
    private final SingularityVertexLayout layout;
    /**
     * Packed material ids, 16 bits each; replay swaps in a block's own value while that block is
     * read.
     */
    private long entityIds;
    /**
     * Whether emit derives the normal and tangent from the quad; otherwise fixed up and X
     * directions are written.
     */
    private boolean recalculateNormals;
    /** The quad being written; it goes out once its fourth vertex has its colour. */
    private final float[] positions = new float[12];
    private final int[] colors = new int[4];
    /**
     * Index 0..3 of the corner being written; only setColor advances it.
     */
    private int vertex;
    private final Vector3f normal = new Vector3f();
    private final Vector3f tangent = new Vector3f();

    /** Entity-format target: each quad gets full light and its face normal. */
    SingularityShaderVertices(VertexConsumer target) {
        this(target, null, ENTITY, 0L, true);
    }

    /** Compact colour-material target: every vertex carries the entity materials. */
    SingularityShaderVertices(VertexConsumer target, long entityIds) {
        this(target, null, COMPACT, entityIds, false);
    }

    /** Prepared storage in the captured shader layout. */
    SingularityShaderVertices(PreparedEffectVertices owner, SingularityVertexLayout.State state) {
        // Takes the layout, materials and normal recalculation from the captured state, with no
        // wrapped consumer.
        this(null, owner, state.layout(), state.entityIds(), state.recalculateNormals());
    }

    private SingularityShaderVertices(VertexConsumer target, PreparedEffectVertices owner,
            SingularityVertexLayout layout, long entityIds, boolean recalculateNormals) {
        this.target = target;
        this.owner = owner;
        this.layout = layout;
        this.entityIds = entityIds;
        this.recalculateNormals = recalculateNormals;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only stores the position; a vertex counts once its colour is set, so a position without
        // a colour is overwritten by the next addVertex.
        positions[vertex * 3] = x;
        positions[vertex * 3 + 1] = y;
        positions[vertex * 3 + 2] = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        colors[vertex] = argb;
        // The counter wraps to 0 before emit runs, so the next quad starts fresh even if emit
        // throws.
        if (++vertex == 4) {
            vertex = 0;
            emit();
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Each component is masked to a byte and packed as ARGB: red 0x11, green 0x22, blue 0x33,
        // alpha 0xFF gives 0xFF112233.
        return setColor((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    // Texture, overlay, light and normal are the adapter's to fill, so the caller's are ignored.
    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    private void emit() {
        // Directions come first because both prepared storage and the entity format use them.
        faceDirections();
        // With an owner, the quad goes to the address PreparedEffectVertices.quad returns, in the
        // captured layout.
        if (owner != null) {
            write(owner.quad());
            return;
        }
        for (int corner = 0; corner < 4; corner++) {
            float x = positions[corner * 3];
            float y = positions[corner * 3 + 1];
            float z = positions[corner * 3 + 2];
            if (layout == COMPACT) {
                // The materials fill UV1 and UV2: entity, block entity, item, then zero.
                target.addVertex(x, y, z).setColor(colors[corner])
                        .setUv1((int) (entityIds & 0xFFFF), (int) (entityIds >>> 16 & 0xFFFF))
                        .setUv2((int) (entityIds >>> 32 & 0xFFFF), (int) (entityIds >>> 48 & 0xFFFF));
            } else {
                // The entity format gets zero UV, no overlay, full light and this quad's face
                // normal on all four corners.
                target.addVertex(x, y, z, colors[corner], 0.0F, 0.0F, OverlayTexture.NO_OVERLAY, FULL_BRIGHT,
                        normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * The face normal is the cross product of the diagonals and the tangent runs along the first
     * edge. Without recalculation, or for a degenerate quad, they point up and along X.
     */
    private void faceDirections() {
        normal.set(0.0F, 1.0F, 0.0F);
        tangent.set(1.0F, 0.0F, 0.0F);
        if (!recalculateNormals) return;
        // Corner 0 to 2 crossed with corner 1 to 3, which is perpendicular to both diagonals and
        // so to a flat quad.
        Vector3f across = new Vector3f(positions[6] - positions[0], positions[7] - positions[1],
                positions[8] - positions[2]).cross(positions[9] - positions[3], positions[10] - positions[4],
                positions[11] - positions[5]);
        if (across.lengthSquared() > 0.0F) normal.set(across).normalize();
        Vector3f edge = new Vector3f(positions[3] - positions[0], positions[4] - positions[1],
                positions[5] - positions[2]);
        if (edge.lengthSquared() > 0.0F) tangent.set(edge).normalize();
    }

    /** Writes the quad into prepared storage at the layout's offsets; absent attributes are skipped. */
    private void write(long address) {
        // Each corner starts layout.stride bytes after the previous one, and offsets are relative
        // to that start.
        for (int corner = 0; corner < 4; corner++, address += layout.stride) {
            MemoryUtil.memPutFloat(address + layout.position, positions[corner * 3]);
            MemoryUtil.memPutFloat(address + layout.position + 4L, positions[corner * 3 + 1]);
            MemoryUtil.memPutFloat(address + layout.position + 8L, positions[corner * 3 + 2]);
            // Stored in vertex byte order, red first: 0xFF112233 becomes 0xFF332211.
            int color = colors[corner];
            MemoryUtil.memPutInt(address + layout.color,
                    color & 0xFF00FF00 | color >>> 16 & 0xFF | (color & 0xFF) << 16);
            if (layout == COMPACT) {
                // The compact layout keeps all 64 material bits as one long at the overlay offset
                // and writes no other attributes.
                MemoryUtil.memPutLong(address + layout.overlay, entityIds);
                continue;
            }
            // A negative offset marks an attribute the layout does not have.
            if (layout.uv >= 0) {
                MemoryUtil.memPutFloat(address + layout.uv, 0.0F);
                MemoryUtil.memPutFloat(address + layout.uv + 4L, 0.0F);
            }
            if (layout.overlay >= 0) MemoryUtil.memPutInt(address + layout.overlay, OverlayTexture.NO_OVERLAY);
            if (layout.light >= 0) MemoryUtil.memPutInt(address + layout.light, FULL_BRIGHT);
            if (layout.normal >= 0) putDirection(address + layout.normal, normal);
            if (layout.entities >= 0) {
                // Three 16-bit ids take the low 48 bits of entityIds; the top 16 bits are not
                // written.
                MemoryUtil.memPutShort(address + layout.entities, (short) entityIds);
                MemoryUtil.memPutShort(address + layout.entities + 2L, (short) (entityIds >>> 16));
                MemoryUtil.memPutShort(address + layout.entities + 4L, (short) (entityIds >>> 32));
            }
            if (layout.midUv >= 0) {
                MemoryUtil.memPutFloat(address + layout.midUv, 0.0F);
                MemoryUtil.memPutFloat(address + layout.midUv + 4L, 0.0F);
            }
            if (layout.tangent >= 0) putDirection(address + layout.tangent, tangent);
        }
    }

    private static void putDirection(long address, Vector3f direction) {
        // Unit components map to signed bytes: 1.0 gives 127, -1.0 gives -127 and 0.5 truncates to
        // 63.
        MemoryUtil.memPutByte(address, (byte) (direction.x * 127.0F));
        MemoryUtil.memPutByte(address + 1L, (byte) (direction.y * 127.0F));
        MemoryUtil.memPutByte(address + 2L, (byte) (direction.z * 127.0F));
    }

    /**
     * Takes a block of effect vertices prepared in {@code source}'s layout. False while this
     * adapter itself writes prepared storage.
     */
    boolean submitPrepared(SingularityVertexLayout source, long entityIds, boolean recalculateNormals, long address,
            int count) {
        // A null target means this adapter itself writes prepared storage, which cannot take
        // another block.
        if (target == null) return false;
        if (!push(source, address, count)) {
            // Fallback: read the block back vertex by vertex with the source's position and colour
            // offsets and the given materials.
            replay(address, count, source.stride, source.position, source.color, entityIds, recalculateNormals);
        }
        return true;
    }

    /**
     * Takes a block of prepared colour vertices: position, then colour in vertex byte order, and
     * with the compact stride the materials. False while this adapter writes prepared storage.
     */
    boolean submitColor(long address, int count, int stride, long materials) {
        if (target == null) return false;
        // Only the compact stride counts as a known layout; any other, such as 16 bytes of 12-byte
        // position then 4-byte colour, is replayed with this adapter's own materials.
        if (!push(stride == COMPACT.stride ? COMPACT : null, address, count)) {
            replay(address, count, stride, 0, 12, stride == COMPACT.stride ? materials : entityIds, recalculateNormals);
        }
        return true;
    }

    /** The stride prepared colours should take: the compact one when they can carry this target's materials. */
    int preparedColorStride() {
        // 16 bytes is position plus colour with no materials.
        return acceptsPreparedColor() ? COMPACT.stride : 16;
    }

    long preparedColorMaterials() {
        return entityIds;
    }

    /** Prepared colours lose nothing only on a compact target, which keeps no more than colour and materials. */
    boolean acceptsPreparedColor() {
        return target != null && layout == COMPACT;
    }

    /** A block already in the target's layout goes straight through Sodium's writer, when the target has one. */
    private boolean push(SingularityVertexLayout source, long address, int count) {
        // A direct push needs the block's layout to be exactly the one this adapter writes.
        if (source == null || source != layout) return false;
        SodiumVertexBatch.Writer writer = SodiumVertexBatch.of(target);
        // The target must also expose a Sodium writer whose format maps to that same layout.
        if (writer == null || SingularityVertexLayout.of(writer.format()) != layout) return false;
        // The stack frame the writer uses is released as soon as the push returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            writer.push(stack, address, count);
        }
        return true;
    }

    private void replay(long address, int count, int stride, int position, int color, long materials,
            boolean recalculate) {
        // emit reads entityIds and recalculateNormals, so the block's values are swapped in and
        // the adapter's own restored afterwards, even on failure.
        long ids = entityIds;
        boolean normals = recalculateNormals;
        entityIds = materials;
        recalculateNormals = recalculate;
        try {
            // Vertices pass through addVertex and setColor, so a count that is not a multiple of
            // four leaves a partial quad pending until the batch closes.
            for (int index = 0; index < count; index++, address += stride) {
                int stored = MemoryUtil.memGetInt(address + color);
                addVertex(MemoryUtil.memGetFloat(address + position), MemoryUtil.memGetFloat(address + position + 4L),
                        MemoryUtil.memGetFloat(address + position + 8L))
                        .setColor(stored & 0xFF00FF00 | stored >>> 16 & 0xFF | (stored & 0xFF) << 16);
            }
        } finally {
            entityIds = ids;
            recalculateNormals = normals;
        }
    }

    /** Opens a pass on the consumer. */
    static Batch batch(VertexConsumer consumer) {
        // Any other consumer gives a Batch whose close does nothing.
        return new Batch(consumer instanceof SingularityShaderVertices adapter ? adapter : null);
    }

    /** Closing drops a quad the pass left unfinished, so it cannot join the next pass's vertices. */
    static final class Batch implements AutoCloseable {
        private final SingularityShaderVertices adapter;

        private Batch(SingularityShaderVertices adapter) {
            this.adapter = adapter;
        }

        @Override
        public void close() {
            // Only the counter is reset; the next quad overwrites the stored positions and
            // colours.
            if (adapter != null) adapter.vertex = 0;
        }
    }
}
