/*
 * Draws a warp pad block entity, first turning everything about the block's vertical centre line
 * to match its facing. Each key gets a textured quad with its dialled glyph. An ender pearl item
 * is drawn over the pearl surface when one is placed, and warp effects are added while the
 * animation runs. The pad's animation phase and age decide both the key brightness and whether
 * WarpPadEffects is called.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.block.WarpPadGeometry;
import com.zenrefen.molecularmanipulator.blockentity.EndWarpPadBlockEntity;
import com.zenrefen.molecularmanipulator.world.WarpAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renders the dialled glyphs on the pad's keys, the placed ender pearl and
 * the active warp effects. */
public final class EndWarpPadRenderer implements BlockEntityRenderer<EndWarpPadBlockEntity> {
    private static final ResourceLocation ATLAS = MolecularManipulator.id("textures/block/warp_pad.png");
    private final ItemStack pearl = new ItemStack(Items.ENDER_PEARL);

    public EndWarpPadRenderer(BlockEntityRendererProvider.Context context) {}

    @Override public void render(EndWarpPadBlockEntity pad, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        Direction facing = pad.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        poses.pushPose();
        // Translate to the centre, rotate, translate back: the pad turns about its middle by -90
        // degrees per quarter turn of facing.
        poses.translate(0.5, 0.0, 0.5);
        poses.mulPose(Axis.YP.rotationDegrees(-90 * WarpPadGeometry.quarterTurns(facing)));
        poses.translate(-0.5, 0.0, -0.5);

        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        PoseStack.Pose pose = poses.last();
        int phase = pad.animationPhase();
        float age = pad.animationAge(partialTick);
        for (int i = 0; i < WarpPadGeometry.KEYS.length; i++) {
            // Keys light up one by one while phase 1 is animating.
            float brightness = (phase == 1 && WarpAnimation.active(phase, age))
                    ? 0.3f + 0.7f * WarpAnimation.keyLock(age, i) : 1f;
            drawKey(out, pose, WarpPadGeometry.KEYS[i],
                    WarpPadGeometry.GLYPH_UV[pad.glyph(i)], brightness);
        }

        if (pad.hasPearl()) {
            // The item is lifted 0.13 off the pearl surface along its normal, then tilted 45
            // degrees and scaled to 0.44.
            Vec3 centre = WarpPadGeometry.PEARL.center()
                    .add(WarpPadGeometry.PEARL.normal().scale(0.13));
            poses.pushPose();
            poses.translate(centre.x, centre.y, centre.z);
            poses.mulPose(Axis.XP.rotationDegrees(-45f));
            poses.scale(0.44f, 0.44f, 0.44f);
            Minecraft.getInstance().getItemRenderer().renderStatic(pearl,
                    ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, poses,
                    buffers, pad.getLevel(), 0);
            poses.popPose();
        }

        // Effects are drawn into an additive colour buffer, and only while the animation is
        // active.
        if (WarpAnimation.active(phase, age)) {
            WarpPadEffects.render(poses,
                    buffers.getBuffer(OmniRenderLayers.additiveColor()), phase, age);
        }
        poses.popPose();
    }

    private static void drawKey(VertexConsumer out, PoseStack.Pose pose,
            WarpPadGeometry.Surface surface, double[] uv, float brightness) {
        Vec3 normal = surface.normal();
        for (int i = 0; i < surface.vertices().length; i++) {
            // Each vertex sits 0.002 out along the normal so the glyph lies just in front of the
            // block face instead of sharing its depth.
            Vec3 point = surface.vertices()[i].add(normal.scale(0.002));
            double[] corner = surface.uvCorners()[i];
            // uv holds u0, v0, u1, v1 in sixteenths of the texture, blended by the corner weights:
            // uv {4,0,8,4} with corner (1,0) gives u = 8/16 = 0.5 and v = 0.
            float u = (float) (uv[0] + (uv[2] - uv[0]) * corner[0]) / 16f;
            float v = (float) (uv[1] + (uv[3] - uv[1]) * corner[1]) / 16f;
            // Full-bright light keeps glyphs readable in the dark, and brightness only greys the
            // colour: 0.3 gives 77 per channel.
            out.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(Math.round(255 * brightness), Math.round(255 * brightness),
                            Math.round(255 * brightness), 255)
                    .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        }
    }

    /**
     * Distance in blocks within which the pad is still drawn.
     */
    public int getViewDistance() { return 96; }

    /**
     * The box reaches one block past the pad on every side, so culling keeps effects that extend
     * into neighbouring blocks.
     */
    @Override public AABB getRenderBoundingBox(EndWarpPadBlockEntity pad) {
        BlockPos pos = pad.getBlockPos();
        return new AABB(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                pos.getX() + 2, pos.getY() + 2, pos.getZ() + 2);
    }
}
