/*
 * Keeps GPU meshes of planned-block ghosts per chunk section and draws them during a level render
 * stage. update takes the whole plan each time, compares it with the stored sections, and marks
 * changed sections and their neighbours dirty. render rebuilds at most uploadsPerFrame dirty
 * sections, then draws every built, visible section with blending on and depth writes off. Face
 * hiding looks across section borders through the shared planned map, which is why a change
 * dirties neighbours. close frees all vertex buffers.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.client.render.ctm.MatterConnectedModel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws planned blocks as see-through ghosts. The blocks are grouped by 16 x 16 x 16 chunk
 * section; each section's mesh is built once and kept on the GPU until its blocks change, and at
 * most uploadsPerFrame sections are rebuilt in one frame, so a large plan uploads over several.
 */
final class SectionedGhostPreviewRenderer implements AutoCloseable {
    /** A planned block: masks are its connected-texture masks (MatterConnectedModel). */
    record GhostBlock(BlockPos pos, BlockState expectedState, boolean conflict, long masks) {
    }

    /** The width of a face's border, and how far faces stand off the block to avoid z-fighting. */
    private static final float BORDER = 1F / 16F;
    private static final float LIFT = 0.002F;

    private final int uploadsPerFrame;
    /**
     * Keyed by section coordinates, which are block coordinates shifted right by 4, not by the
     * section's origin.
     */
    private final Map<BlockPos, Section> sections = new HashMap<>();
    /**
     * Holds every planned block by position across all sections; build reads it to find neighbours
     * in other sections.
     */
    private Map<BlockPos, GhostBlock> planned = Map.of();

    SectionedGhostPreviewRenderer(int uploadsPerFrame) {
        this.uploadsPerFrame = uploadsPerFrame;
    }

    /**
     * Regroups the blocks by section. A section whose blocks changed is rebuilt, and so are its six
     * neighbours, since a face on a section's edge is hidden by the block beyond it.
     */
    void update(List<GhostBlock> blocks) {
        Map<BlockPos, List<GhostBlock>> grouped = new HashMap<>();
        Map<BlockPos, GhostBlock> byPos = new HashMap<>();
        for (GhostBlock block : blocks) {
            // If two blocks share a position, planned keeps the later one, while both stay in
            // their section's list.
            byPos.put(block.pos(), block);
            grouped.computeIfAbsent(sectionOf(block.pos()), key -> new ArrayList<>()).add(block);
        }
        planned = byPos;
        Set<BlockPos> changed = new HashSet<>();
        for (var it = sections.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            // A section with no blocks left is freed and removed, but its key still counts as
            // changed so its neighbours' border faces are rebuilt.
            if (!grouped.containsKey(entry.getKey())) {
                entry.getValue().close();
                it.remove();
                changed.add(entry.getKey());
            }
        }
        for (var entry : grouped.entrySet()) {
            Section section = sections.get(entry.getKey());
            // List equality compares the records in order, so a new conflict flag or mask on any
            // block, or a new order, also counts as a change.
            if (section != null && section.blocks.equals(entry.getValue())) continue;
            if (section == null) sections.put(entry.getKey(), section = new Section(entry.getKey()));
            section.blocks = entry.getValue();
            changed.add(entry.getKey());
        }
        for (BlockPos key : changed) {
            Section own = sections.get(key);
            // own is null for a removed section, so only the surviving neighbours are marked.
            if (own != null) own.dirty = true;
            for (Direction side : Direction.values()) {
                Section next = sections.get(key.relative(side));
                if (next != null) next.dirty = true;
            }
        }
    }

    boolean isEmpty() {
        return sections.isEmpty();
    }

    void render(RenderLevelStageEvent event) {
        // Sections past the budget stay dirty and keep drawing their old mesh until a later frame.
        // A section never built has no buffer and is skipped. With uploadsPerFrame at 0, nothing
        // is ever built.
        int budget = uploadsPerFrame;
        for (Section section : sections.values()) {
            if (budget <= 0) break;
            if (section.dirty) {
                section.build(planned);
                budget--;
            }
        }
        Vec3 camera = event.getCamera().getPosition();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth is tested but not written, so ghosts behind other ghosts still draw; culling is
        // off so faces show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            for (Section section : sections.values()) {
                if (section.buffer == null || !event.getFrustum().isVisible(section.bounds)) continue;
                // Meshes hold section-local coordinates from 0 to 16, and the section's offset
                // from the camera is added here, which keeps the vertex floats small.
                Matrix4f modelView = new Matrix4f(event.getModelViewMatrix()).translate(
                        (float) (section.origin.getX() - camera.x), (float) (section.origin.getY() - camera.y),
                        (float) (section.origin.getZ() - camera.z));
                section.buffer.bind();
                section.buffer.drawWithShader(modelView, event.getProjectionMatrix(), RenderSystem.getShader());
            }
            VertexBuffer.unbind();
        } finally {
            // Restored in finally, so a draw that throws doesn't leave culling off, depth writes
            // off or blending on.
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /** Frees every section's mesh; the next update starts afresh. */
    @Override
    public void close() {
        for (Section section : sections.values()) section.close();
        sections.clear();
        planned = Map.of();
    }

    /**
     * The arithmetic shift rounds down: x = -1 gives section -1, and x = 17 gives section 1.
     */
    private static BlockPos sectionOf(BlockPos pos) {
        return new BlockPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    private static final class Section implements AutoCloseable {
        final BlockPos origin;
        final AABB bounds;
        List<GhostBlock> blocks = List.of();
        VertexBuffer buffer;
        /**
         * It starts true, so a new section is built on a coming frame.
         */
        boolean dirty = true;

        Section(BlockPos key) {
            origin = new BlockPos(key.getX() << 4, key.getY() << 4, key.getZ() << 4);
            bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16,
                    origin.getZ() + 16);
        }

        /**
         * A face is left out where the next block is a ghost of the same block. Each face is a faint
         * fill with a stronger border along the edges that don't connect, and a corner mark where
         * both edges connect but the corner block doesn't, as connected textures draw it.
         */
        void build(Map<BlockPos, GhostBlock> planned) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (GhostBlock block : blocks) {
                int rgb = block.conflict() ? 0xff463c : 0x78d2ff;
                for (Direction face : Direction.values()) {
                    // planned spans all sections, so a neighbour across a section border hides
                    // this face too.
                    GhostBlock next = planned.get(block.pos().relative(face));
                    // Only the block type is compared, so a neighbour of the same block with other
                    // properties or another conflict flag still hides the face.
                    if (next != null && next.expectedState().is(block.expectedState().getBlock())) continue;
                    face(builder, block, face, rgb);
                }
            }
            MeshData mesh = builder.build();
            // A section with no faces gives a null mesh, so its old buffer is freed and render
            // skips it.
            if (mesh == null) {
                close();
            } else {
                if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                buffer.bind();
                buffer.upload(mesh);
                VertexBuffer.unbind();
            }
            // Cleared in both branches, so an empty section is not rebuilt until update dirties it
            // again.
            dirty = false;
        }

        private void face(BufferBuilder builder, GhostBlock block, Direction face, int rgb) {
            Direction u = MatterConnectedModel.uAxis(face);
            Direction v = MatterConnectedModel.vAxis(face);
            // The block centre in section-local coordinates, moved 0.5 + LIFT along the face
            // normal so it sits just off the surface.
            Vector3f centre = new Vector3f(block.pos().getX() - origin.getX() + 0.5F,
                    block.pos().getY() - origin.getY() + 0.5F, block.pos().getZ() - origin.getZ() + 0.5F)
                    .add(new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ()).mul(0.5F + LIFT));
            Vector3f du = new Vector3f(u.getStepX(), u.getStepY(), u.getStepZ());
            Vector3f dv = new Vector3f(v.getStepX(), v.getStepY(), v.getStepZ());
            // The whole face is a faint fill at alpha 48, and the border strips drawn over it use
            // alpha 160.
            quad(builder, centre, du, dv, -0.5F, -0.5F, 0.5F, 0.5F, rgb, 48);
            long masks = block.masks();
            float inner = 0.5F - BORDER;
            // Edges 0 to 3 are the -u, +u, -v and +v sides, and each strip is BORDER wide; edge 0
            // spans u from -0.5 to -0.4375.
            if (!MatterConnectedModel.connected(masks, face, 0)) quad(builder, centre, du, dv, -0.5F, -0.5F, -inner, 0.5F, rgb, 160);
            if (!MatterConnectedModel.connected(masks, face, 1)) quad(builder, centre, du, dv, inner, -0.5F, 0.5F, 0.5F, rgb, 160);
            if (!MatterConnectedModel.connected(masks, face, 2)) quad(builder, centre, du, dv, -0.5F, -0.5F, 0.5F, -inner, rgb, 160);
            if (!MatterConnectedModel.connected(masks, face, 3)) quad(builder, centre, du, dv, -0.5F, inner, 0.5F, 0.5F, rgb, 160);
            // Corners 4..7 lie between edges (-u,-v), (+u,-v), (-u,+v), (+u,+v).
            for (int corner = 0; corner < 4; corner++) {
                int uEdge = corner % 2;
                int vEdge = 2 + corner / 2;
                if (MatterConnectedModel.connected(masks, face, uEdge) && MatterConnectedModel.connected(masks, face, vEdge)
                        && !MatterConnectedModel.connected(masks, face, 4 + corner)) {
                    // Corner 3 (+u, +v) starts at inner = 0.4375 on both axes, which gives the
                    // 1/16 square in that corner.
                    float u0 = uEdge == 0 ? -0.5F : inner;
                    float v0 = vEdge == 2 ? -0.5F : inner;
                    quad(builder, centre, du, dv, u0, v0, u0 + BORDER, v0 + BORDER, rgb, 160);
                }
            }
        }

        /** The rectangle [u0, u1] x [v0, v1] of the face's plane around its centre. */
        private static void quad(BufferBuilder builder, Vector3f centre, Vector3f du, Vector3f dv, float u0, float v0,
                float u1, float v1, int rgb, int alpha) {
            // The corners go around the rectangle in order, as QUADS mode needs for each group of
            // four vertices.
            float[][] corners = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
            for (float[] corner : corners) {
                Vector3f point = new Vector3f(centre).add(new Vector3f(du).mul(corner[0])).add(new Vector3f(dv).mul(corner[1]));
                builder.addVertex(point.x, point.y, point.z).setColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, alpha);
            }
        }

        @Override
        public void close() {
            if (buffer != null) buffer.close();
            buffer = null;
        }
    }
}
