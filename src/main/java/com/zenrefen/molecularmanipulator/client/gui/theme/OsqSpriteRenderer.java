/*
 * Draws GUI atlas sprites as textured quads, either with one draw call per sprite or merged into a
 * shared batch. drawRegion looks up or builds a cached mesh for a sprite at a given size, clips it
 * to the requested region, and appends the quads either to the open batch's buffer or to a fresh
 * buffer that it submits itself. The static active batch is the shared state: batch() opens it,
 * draws join it, and a switch of atlas or filter mode flushes the pending quads before new ones
 * start, so a batch must be closed before another opens. Filtered meshes are inset by half a texel
 * and drawn with linear sampling, which submit restores afterwards.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;

import org.joml.Matrix4f;

public final class OsqSpriteRenderer {
    /**
     * Meshes depend on the target size and filter mode as well as the sprite, since one sprite
     * yields different quads for each.
     */
    private record Key(net.minecraft.resources.ResourceLocation id, int width, int height, boolean filtered) {}
    /**
     * Vertices hold 16 floats per quad: four corners as x, y, u, v in the order top-left,
     * bottom-left, bottom-right, top-right, with positions relative to the sprite's origin and UVs
     * already in atlas space.
     */
    private record Mesh(net.minecraft.resources.ResourceLocation atlas, float[] vertices, boolean filtered) {}
    /**
     * Access-ordered map that evicts the least recently used mesh once more than 256 are stored;
     * clear() drops every mesh so later draws rebuild them from the current sprite data.
     */
    private static final Map<Key, Mesh> CACHE = new LinkedHashMap<>(256, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Mesh> eldest) { return size() > 256; }
    };
    /**
     * The one open batch, or null; drawRegion reads it to choose between batching and drawing at
     * once.
     */
    private static Batch active;
    private OsqSpriteRenderer() {}
    public static void clear() { CACHE.clear(); }
    public static void flush() { if (active != null) active.flush(); }
    public static Batch batch() {
        // Only one batch may be open at a time; close() resets this field so the next batch()
        // succeeds.
        if (active != null) throw new IllegalStateException("Nested OSQ sprite batch");
        active = new Batch();
        return active;
    }
    public static final class Batch implements AutoCloseable {
        private BufferBuilder buffer;
        private net.minecraft.resources.ResourceLocation atlas;
        private boolean filtered;
        private boolean closed;
        private Batch() {}
        private BufferBuilder buffer(net.minecraft.resources.ResourceLocation id, boolean mode) {
            // Quads sharing one buffer must share atlas and filter mode because submit binds them
            // once, so a change flushes what is pending first.
            if (buffer != null && (!atlas.equals(id) || filtered != mode)) flush();
            if (buffer == null) {
                atlas = id;
                filtered = mode;
                buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            }
            return buffer;
        }
        public void flush() {
            if (buffer == null) return;
            // The field is cleared before submitting, so a failed draw leaves the batch empty
            // rather than resubmitting the same builder.
            var pending = buffer;
            buffer = null;
            submit(pending, atlas, filtered);
        }
        @Override public void close() {
            if (closed) return;
            // active is reset in finally, so a failing flush still lets a new batch open; a second
            // close does nothing.
            try { flush(); }
            finally { active = null; closed = true; }
        }
    }
    private static void submit(BufferBuilder pending, net.minecraft.resources.ResourceLocation atlas, boolean filtered) {
        RenderSystem.setShaderTexture(0, atlas);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Unfiltered meshes draw with whatever sampling the atlas already has.
        if (!filtered) {
            BufferUploader.drawWithShader(pending.buildOrThrow());
            return;
        }
        var texture = Minecraft.getInstance().getTextureManager().getTexture(atlas);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        texture.bind();
        // The current min and mag filters are read from the bound atlas so the finally block can
        // put them back after the linear-filtered draw.
        int oldMin = org.lwjgl.opengl.GL11.glGetTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER);
        int oldMag = org.lwjgl.opengl.GL11.glGetTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER);
        RenderSystem.texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        RenderSystem.texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        try { BufferUploader.drawWithShader(pending.buildOrThrow()); }
        finally {
            // Unit 0 and the atlas are bound again before restoring, so the old filters go back
            // onto the same texture they were read from.
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
            texture.bind();
            RenderSystem.texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, oldMin);
            RenderSystem.texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, oldMag);
        }
    }
    public static void draw(GuiGraphics graphics, net.minecraft.resources.ResourceLocation id, int x, int y, int width, int height) {
        drawRegion(graphics, id, x, y, width, height, 0, 0, width, height, false);
    }
    static void drawMaterial(GuiGraphics graphics, net.minecraft.resources.ResourceLocation id, int width, int height) {
        drawMaterialRegion(graphics, id, 0, 0, width, height, 0, 0, width, height);
    }
    static void drawMaterialRegion(GuiGraphics graphics, net.minecraft.resources.ResourceLocation id, float x, float y, int width, int height,
                                   float left, float top, float right, float bottom) {
        drawRegion(graphics, id, x, y, width, height, left, top, right, bottom, true);
    }
    private static void drawRegion(GuiGraphics graphics, net.minecraft.resources.ResourceLocation id, float x, float y, int width, int height,
                                   float left, float top, float right, float bottom, boolean filtered) {
        // The region is in the sprite's local pixels and is clamped to its width by height box; an
        // empty result draws nothing.
        left = Math.max(0, left); top = Math.max(0, top);
        right = Math.min(width, right); bottom = Math.min(height, bottom);
        if (right <= left || bottom <= top) return;
        var mesh = CACHE.computeIfAbsent(new Key(id, width, height, filtered), OsqSpriteRenderer::build);
        // A mesh with no quads draws nothing and opens no buffer.
        if (mesh.vertices.length == 0) return;
        Matrix4f matrix = graphics.pose().last().pose();
        var scope = active;
        // Without an open batch, a fresh buffer is started here and submitted at the end of this
        // call.
        BufferBuilder buffer = scope == null ? Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX)
            : scope.buffer(mesh.atlas, mesh.filtered);
        for (int i = 0; i < mesh.vertices.length; i += 16) {
            // Each quad is intersected with the region, using the offsets of its top-left corner
            // (0, 1), bottom edge (5) and right edge (8); quads outside it are skipped.
            float l = Math.max(left, mesh.vertices[i]), t = Math.max(top, mesh.vertices[i + 1]);
            float r = Math.min(right, mesh.vertices[i + 8]), b = Math.min(bottom, mesh.vertices[i + 5]);
            if (r <= l || b <= t) continue;
            // UV changes linearly across the quad, so clipped edges get interpolated UVs; for
            // example, a quad from x 0 to 10 with u 0.10 to 0.20 gives du 0.01, and left 5 gives
            // u0 0.15.
            float du = (mesh.vertices[i + 10] - mesh.vertices[i + 2]) / (mesh.vertices[i + 8] - mesh.vertices[i]);
            float dv = (mesh.vertices[i + 7] - mesh.vertices[i + 3]) / (mesh.vertices[i + 5] - mesh.vertices[i + 1]);
            float u0 = mesh.vertices[i + 2] + (l - mesh.vertices[i]) * du;
            float u1 = mesh.vertices[i + 2] + (r - mesh.vertices[i]) * du;
            float v0 = mesh.vertices[i + 3] + (t - mesh.vertices[i + 1]) * dv;
            float v1 = mesh.vertices[i + 3] + (b - mesh.vertices[i + 1]) * dv;
            // Clipped coordinates keep their local position, so the visible part lands where it
            // would sit in the full sprite, offset by x and y.
            buffer.addVertex(matrix, x + l, y + t, 0).setUv(u0, v0);
            buffer.addVertex(matrix, x + l, y + b, 0).setUv(u0, v1);
            buffer.addVertex(matrix, x + r, y + b, 0).setUv(u1, v1);
            buffer.addVertex(matrix, x + r, y + t, 0).setUv(u1, v0);
        }
        if (scope == null) submit(buffer, mesh.atlas, mesh.filtered);
    }
    static void drawReflection(GuiGraphics graphics, net.minecraft.resources.ResourceLocation id,
                               int gradientWidth, int gradientHeight, int u, int v, int x, int y, int width, int height) {
        // Maps the part of a gradientWidth by gradientHeight gradient starting at u, v onto the
        // sprite, keeping UVs half a texel inside its edges; for example, u 10 of a 40-wide
        // gradient gives 0.25, while u 0 on a 64-pixel sprite is raised to 0.5/64.
        var sprite = Minecraft.getInstance().getGuiSprites().getSprite(id);
        float halfU = 0.5F / sprite.contents().width();
        float halfV = 0.5F / sprite.contents().height();
        float u0 = sprite.getU(Math.max(halfU, (float) u / gradientWidth));
        float v0 = sprite.getV(Math.max(halfV, (float) v / gradientHeight));
        float u1 = sprite.getU(Math.min(1.0F - halfU, (float) (u + width) / gradientWidth));
        float v1 = sprite.getV(Math.min(1.0F - halfV, (float) (v + height) / gradientHeight));
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buffer.addVertex(matrix, x, y, 0).setUv(u0, v0);
        buffer.addVertex(matrix, x, y + height, 0).setUv(u0, v1);
        buffer.addVertex(matrix, x + width, y + height, 0).setUv(u1, v1);
        buffer.addVertex(matrix, x + width, y, 0).setUv(u1, v0);
        // Submitted at once with linear filtering, outside any open batch.
        submit(buffer, sprite.atlasLocation(), true);
    }
    private static Mesh build(Key key) {
        var sprites = Minecraft.getInstance().getGuiSprites();
        TextureAtlasSprite sprite = sprites.getSprite(key.id);
        GuiSpriteScaling scaling = sprites.getSpriteScaling(sprite);
        // Nine-slice sprites use the frame layout when filtered and the nine-slice layout
        // otherwise; tiled sprites repeat at their tile size, and any other scaling stretches the
        // whole sprite.
        List<OsqSpriteGeometry.Quad> quads = scaling instanceof GuiSpriteScaling.NineSlice slice
            ? (key.filtered
                ? OsqSpriteGeometry.frame(key.width, key.height, slice.width(), slice.height(), slice.border().left(), slice.border().top(), slice.border().right(), slice.border().bottom())
                : OsqSpriteGeometry.nineSlice(key.width, key.height, slice.width(), slice.height(), slice.border().left(), slice.border().top(), slice.border().right(), slice.border().bottom()))
            : scaling instanceof GuiSpriteScaling.Tile tile
                ? OsqSpriteGeometry.tile(key.width, key.height, tile.width(), tile.height())
                : OsqSpriteGeometry.stretch(key.width, key.height);
        float[] vertices = new float[quads.size() * 16];
        int i = 0;
        for (var quad : quads) {
            float u0 = quad.u0(), u1 = quad.u1(), v0 = quad.v0(), v1 = quad.v1();
            if (key.filtered) {
                // Inset by half a texel so linear filtering does not bleed into neighbouring sprites
                float du = Math.min((u1 - u0) / 2.0F, 0.5F / sprite.contents().width());
                float dv = Math.min((v1 - v0) / 2.0F, 0.5F / sprite.contents().height());
                u0 += du; u1 -= du; v0 += dv; v1 -= dv;
            }
            // Quad UVs are fractions of the sprite and become atlas coordinates here, after the
            // inset.
            u0 = sprite.getU(u0); u1 = sprite.getU(u1);
            v0 = sprite.getV(v0); v1 = sprite.getV(v1);
            float x = quad.x(), y = quad.y(), right = x + quad.width(), bottom = y + quad.height();
            // Written in the corner order that drawRegion reads by offset.
            for (float value : new float[]{x, y, u0, v0, x, bottom, u0, v1, right, bottom, u1, v1, right, y, u1, v0})
                vertices[i++] = value;
        }
        return new Mesh(sprite.atlasLocation(), vertices, key.filtered);
    }
}
