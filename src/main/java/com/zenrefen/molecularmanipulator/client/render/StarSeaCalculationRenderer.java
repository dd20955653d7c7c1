/*
 * Renders the mainframe block entity. The shell and glass model is drawn every frame at the
 * block's facing. Only while the controller is running, in a loaded level, with effect quality
 * above 0, glyph rain is added in two passes: crystal and glow. Effect detail comes from the
 * camera's squared distance to the building's bounds centre.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;
import com.zenrefen.molecularmanipulator.blockentity.StarSeaCalculationMainframeBlockEntity;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

public final class StarSeaCalculationRenderer implements BlockEntityRenderer<StarSeaCalculationMainframeBlockEntity> {
    public StarSeaCalculationRenderer(BlockEntityRendererProvider.Context ignored){}

    @Override
    public void render(StarSeaCalculationMainframeBlockEntity controller, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay) {
        // The push and pop keep the model's 8× scale out of the effect pass.
        poseStack.pushPose();
        StarSeaCalculationModel.transform(poseStack, controller.getBlockState().getValue(HorizontalDirectionalBlock.FACING));
        StarSeaCalculationModel.draw(poseStack, buffers, light, overlay, 1f, 1f, 1f, 1f, false);
        poseStack.popPose();
        int quality = ModConfig.DYNAMIC_EFFECT_LEVEL.get();
        if(!controller.isRunning() || controller.getLevel() == null || quality <= 0) return;
        AABB bounds = StarSeaCalculationMainframeBlock.bounds(controller.getBlockPos(), controller.getBlockState().getValue(HorizontalDirectionalBlock.FACING));
        // Measures from the building's centre, not the block position, for the detail choice.
        double distanceSqr = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(bounds.getCenter());
        // Game time is converted to seconds. Wrapping every 240000 ticks (12000 s, which is 1500
        // full 8-second cycles) keeps the value small without a jump in the falling cycle.
        double time = (controller.getLevel().getGameTime() % 240_000L + partialTick) / 20.0;
        poseStack.pushPose();
        // Uses the unscaled building transform, so effect coordinates are in blocks.
        StarSeaCalculationModel.transformBuilding(poseStack, controller.getBlockState().getValue(HorizontalDirectionalBlock.FACING));
        StarSeaCalculationEffects.render(poseStack, SingularityEffectLayers.crystal(buffers), true, quality, distanceSqr, time, false);
        StarSeaCalculationEffects.render(poseStack, SingularityEffectLayers.glow(buffers), true, quality, distanceSqr, time, true);
        poseStack.popPose();
    }

    /**
     * Returns 128, the block-entity view distance for this renderer.
     */
    public int getViewDistance(){return 128;}
    @Override
    public AABB getRenderBoundingBox(StarSeaCalculationMainframeBlockEntity controller) {
        // Widened horizontally by BOUNDS_MARGIN so the side glyphs stay inside the culling box.
        return StarSeaCalculationMainframeBlock.bounds(controller.getBlockPos(), controller.getBlockState()
                .getValue(HorizontalDirectionalBlock.FACING)).inflate(StarSeaCalculationEffects.BOUNDS_MARGIN, 0.0, StarSeaCalculationEffects.BOUNDS_MARGIN);
    }
}
