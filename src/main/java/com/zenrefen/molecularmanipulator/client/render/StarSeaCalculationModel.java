/*
 * Loads the mainframe's standalone shell and glass models and caches their quads per model
 * instance. draw renders both after transform has placed and scaled the pose. The shell takes a
 * cached-mesh path when the tint and overlay allow it, falling back in turn to mesh submission
 * into a buffer and then to plain quads. Glass always goes through plain quads on the translucent
 * sheet. clear, run on client logout, closes the mesh and drops both caches so the next draw
 * rebuilds them.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class StarSeaCalculationModel {
    public static final ModelResourceLocation SHELL = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("molecularmanipulator",
            "block/star_sea_calculation_mainframe/shell"));
    public static final ModelResourceLocation GLASS = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("molecularmanipulator",
            "block/star_sea_calculation_mainframe/glass"));
    private static final StarOrreryModelCache SHELL_MESH = new StarOrreryModelCache();
    /**
     * The caches are replaced when the model manager returns a different model instance for the
     * location.
     */
    private static volatile CachedQuads shellCache;
    private static volatile CachedQuads glassCache;
    private static final float[] BRIGHTNESS = new float[]{1f, 1f, 1f, 1f};
    /**
     * Refilled with the packed light on every drawQuads call, so all four vertices share one light
     * value.
     */
    private static final int[] LIGHTMAP = new int[4];

    private StarSeaCalculationModel() {}
    public static void clear() {SHELL_MESH.close(); shellCache = null; glassCache = null;}

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {clear();}

    /**
     * The 8× scale and the -0.5 recentring make the model's unit cube span 8 blocks around the
     * building origin.
     */
    public static void transform(PoseStack poseStack, Direction facing) {
        transformBuilding(poseStack, facing);
        poseStack.scale(8f, 8f, 8f);
        poseStack.translate(-0.5, 0.0, -0.5);
    }

    /**
     * Rotates about the block centre by quarter turns, then shifts 2 blocks along the rotated z
     * axis.
     */
    public static void transformBuilding(PoseStack poseStack, Direction facing) {
        int quarterTurns = StarSeaCalculationGeometry.quarterTurns(facing);
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-90F * quarterTurns));
        poseStack.translate(0.0, 0.0, 2.0);
    }

    public static void draw(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
                            float red, float green, float blue, float alpha, boolean preview) {
        if (alpha <= 0f) return;
        List<BakedQuad> shell = quads(SHELL, false);
        List<BakedQuad> glass = quads(GLASS, true);
        // The translucent sheet serves both the preview shell and the glass.
        RenderType shellLayer = Sheets.translucentCullBlockSheet();
        if (!shell.isEmpty()) {
            RenderType layer = preview ? shellLayer : Sheets.cutoutBlockSheet();
            // The mesh path also needs the cached shell sprites to be marked active.
            if (cacheableShell(preview, overlay, red, green, blue)
                    && SodiumVertexBatch.markSpritesActive(shellCache.sprites())) {
                SHELL_MESH.prepare(SingularityEffectLayers.shadersActive());
                // Only red is passed as the tint, which works because cacheableShell requires red,
                // green and blue to be equal.
                if (!SHELL_MESH.submitGpu(SHELL, shell, buffers, layer, poseStack.last(), light, red, alpha)) {
                    var buffer = buffers.getBuffer(layer);
                    if (!SHELL_MESH.submit(SHELL, shell, buffer, poseStack.last(), light, red, alpha))
                        drawQuads(poseStack, buffer, shell, light, overlay, red, green, blue, alpha);
                }
            } else drawQuads(poseStack, buffers.getBuffer(layer), shell, light, overlay, red, green, blue, alpha);
        }
        if (!glass.isEmpty()) drawQuads(poseStack, buffers.getBuffer(shellLayer),
                glass, light, overlay, red, green, blue, alpha);
    }

    static boolean cacheableShell(boolean preview, int overlay, float red, float green, float blue) {
        // For example, a (0.5, 0.5, 0.5) tint qualifies, but (1, 0.8, 1), any overlay, or a
        // preview does not.
        return !preview && overlay == OverlayTexture.NO_OVERLAY && red == green && green == blue;
    }

    private static List<BakedQuad> quads(ModelResourceLocation location, boolean glass) {
        ModelManager models = Minecraft.getInstance().getModelManager();
        BakedModel model = models.getModel(location);
        // A missing model yields an empty list, so draw skips that part entirely.
        if (model == models.getMissingModel()) return List.of();
        CachedQuads cached = glass ? glassCache : shellCache;
        if (cached == null || cached.model() != model) {
            // The shell mesh was built from the old quads, so it is closed before they are
            // replaced.
            if (!glass) SHELL_MESH.close();
            // The null state and side return the general quads. The fixed seed keeps the quad
            // selection identical on every rebuild.
            cached = new CachedQuads(model, List.copyOf(model.getQuads(null, null,
                    RandomSource.create(42L), ModelData.EMPTY, null)));
            if (glass) glassCache = cached;
            else shellCache = cached;
        }
        return cached.quads();
    }

    static void drawQuads(PoseStack poseStack, VertexConsumer buffer, List<BakedQuad> quads,
                          int light, int overlay, float r, float g, float b, float alpha) {
        Arrays.fill(LIGHTMAP, light);
        // Every quad uses full brightness, the shared lightmap and the given tint, without reading
        // the quad's own colour.
        for (BakedQuad quad : quads) buffer.putBulkData(poseStack.last(), quad, BRIGHTNESS, r, g, b,
                alpha, LIGHTMAP, overlay, false);
    }

    private record CachedQuads(BakedModel model, List<BakedQuad> quads, List<TextureAtlasSprite> sprites) {
        private CachedQuads(BakedModel model, List<BakedQuad> quads) {
            // The distinct, non-null sprites are collected once per cache entry for the
            // sprite-activity check.
            this(model, quads, quads.stream()
                    .map(BakedQuad::getSprite).filter(java.util.Objects::nonNull).distinct().toList());
        }
    }
}
