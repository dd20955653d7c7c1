/*
 * Draws the block-entity side of a lab cradle: a billboarded item and count above its slot,
 * startup rings and a running or paused label on the input cradle, and, once the linked effects
 * entity is powered, flat item sprites that fly along crystallization paths with fading trails.
 * Labels are placed in a frame turned to the block's facing. The flying sprites use the effects
 * entity's own frame, so their positions line up with what the effects renderer draws. The input
 * cradle also widens its culling box and renders off screen.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.block.LabPlatformGeometry;
import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabCradleBlockEntity;
import com.zenrefen.molecularmanipulator.entity.HighEnergyLabEffectsEntity;
import com.zenrefen.molecularmanipulator.world.LabCrystallization;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HighEnergyLabCradleRenderer implements BlockEntityRenderer<HighEnergyLabCradleBlockEntity> {
    /**
     * Keeps nothing from the provider context; item renderer, font and camera orientation are
     * fetched from Minecraft at draw time.
     */
    public HighEnergyLabCradleRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void render(HighEnergyLabCradleBlockEntity cradle, float partial, PoseStack poses,
            MultiBufferSource buffers, int packedLight, int overlay) {
        // The code below treats progress under 72 as the held startup stage, and uses 72 to 112
        // and 112 to 160 as the bounds of the intake and delivery sprites.
        float progress = cradle.renderProgress(partial);
        // While progress is under 72, a non-empty working stack still counts as sitting on the
        // platform, so it is shown and added to the count.
        boolean preserving = !cradle.working().isEmpty() && progress < 72.0F;
        // Stored items take priority, and the working stack is used only while preserving. E.g.
        // stored empty and 3 working at progress 40 shows the working stack; at progress 90
        // nothing is drawn here.
        ItemStack display = !cradle.stored().isEmpty() ? cradle.stored()
                : preserving ? cradle.working() : ItemStack.EMPTY;
        Direction facing = cradle.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Turns the label frame by the facing in 90 degree steps; the translate-rotate-translate
        // pivots about the block centre in x and z rather than the corner.
        float yaw = 90F * LabPlatformGeometry.turns(facing);
        poses.pushPose();
        poses.translate(0.5D, 0D, 0.5D);
        poses.mulPose(Axis.YP.rotationDegrees(-yaw));
        poses.translate(-0.5D, 0D, -0.5D);
        boolean input = cradle.input();
        // Input and output cradles put their item and labels in opposite halves of the block, a
        // quarter in from each side.
        double labelX = input ? 0.25D : 0.75D;
        if (!display.isEmpty()) {
            poses.pushPose();
            poses.translate(labelX, 0.95D, 0.75D);
            // Undoes the facing turn before applying the camera orientation, so the item faces the
            // viewer whatever the block's facing.
            poses.mulPose(Axis.YP.rotationDegrees(yaw));
            poses.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            poses.scale(1.6F, 1.6F, 1.6F);
            Minecraft.getInstance().getItemRenderer().renderStatic(display, ItemDisplayContext.FIXED,
                    packedLight, OverlayTexture.NO_OVERLAY, poses, buffers, cradle.getLevel(), 0);
            poses.popPose();
            // Adds the working stack while it is preserved, since display may be that stack; 0
            // stored plus 3 working reads 3.
            String visibleCount = Integer.toString(cradle.stored().getCount()
                    + (preserving ? cradle.working().getCount() : 0));
            poses.pushPose();
            poses.translate(labelX, 1.35D, 0.75D);
            poses.mulPose(Axis.YP.rotationDegrees(yaw));
            poses.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            // Negative y flips the font upright in world space, and 0.014 shrinks font pixels to
            // block units.
            poses.scale(0.014F, -0.014F, 0.014F);
            Font font = Minecraft.getInstance().font;
            // Subtracting half the string width centres the label over the item; the dark
            // background and full-bright light keep it readable in darkness.
            font.drawInBatch(visibleCount, -font.width(visibleCount) / 2.0F, 0F, 0xFFF1F3FF,
                    false, poses.last().pose(), buffers, Font.DisplayMode.NORMAL,
                    0x500A0E15, LightTexture.FULL_BRIGHT);
            poses.popPose();
        }
        boolean advancing = cradle.advancing();
        if (input && preserving) {
            // While the input is held the rings always draw; when advancing they replace the
            // status label, and when paused they appear alongside it in amber.
            startup(poses, buffers, progress, advancing);
        }
        // Advancing picks the running key in mint, otherwise the paused key in amber.
        if (input && cradle.running() && !(preserving && advancing)) {
            String statusKey = advancing ? "message.molecularmanipulator.lab.running"
                    : "message.molecularmanipulator.lab.paused";
            int statusColor = advancing ? 0xFFAEF3D0 : 0xFFFFD58A;
            FormattedCharSequence status = Component.translatable(statusKey).getVisualOrderText();
            poses.pushPose();
            poses.translate(labelX, 1.7D, 0.75D);
            poses.mulPose(Axis.YP.rotationDegrees(yaw));
            poses.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            poses.scale(0.012F, -0.012F, 0.012F);
            Font font = Minecraft.getInstance().font;
            font.drawInBatch(status, -font.width(status) / 2.0F, 0F, statusColor,
                    false, poses.last().pose(), buffers, Font.DisplayMode.NORMAL,
                    0x700A0E15, LightTexture.FULL_BRIGHT);
            poses.popPose();
        }
        // Pops the facing frame before the flying sprites, which are placed by the effects
        // entity's yaw instead.
        poses.popPose();
        if (input && cradle.running()) {
            // With no effects entity or an unpowered one, no sprites are drawn.
            HighEnergyLabEffectsEntity effects = cradle.anchor();
            if (effects != null && effects.powered()) {
                poses.pushPose();
                var origin = cradle.getBlockPos();
                // The block entity renders relative to its block position, so this offset moves
                // the origin onto the entity; the yaw turn and the (0, -4, -50) shift repeat the
                // entity renderer's transform so sprite paths share its scene coordinates.
                poses.translate(effects.getX() - origin.getX(), effects.getY() - origin.getY(),
                        effects.getZ() - origin.getZ());
                poses.mulPose(Axis.YP.rotationDegrees(-effects.getYRot()));
                poses.translate(0F, -4F, -50F);
                float effectYaw = effects.getYRot();
                if (LabCrystallization.intake(progress)) {
                    float norm = LabCrystallization.portion(progress, 72, 112);
                    // Grows then shrinks: norm 0 gives 1.6, norm 0.5 gives 4.6 × 0.9 = 4.14, norm
                    // 1 gives 1.6 × 0.2 = 0.32.
                    float size = (1.6F + 3F * (float) Math.sin(Math.PI * norm))
                            * (1F - 0.8F * norm * norm * norm);
                    item(poses, buffers, cradle.working(), LabCrystallization.inputPosition(progress),
                            size, 1F, effectYaw);
                    trail(poses, buffers, progress, false);
                }
                if (LabCrystallization.delivery(progress)) {
                    float norm = LabCrystallization.portion(progress, 112, 160);
                    // Shrinks linearly from 5.5 at norm 0 to 1.6 at norm 1.
                    float size = 5.5F - 3.9F * norm;
                    // Delivery shows the result derived from the working stack, not the working
                    // stack itself.
                    item(poses, buffers, LabCrystallization.resultFor(cradle.working()),
                            LabCrystallization.outputPosition(progress), size, 1F, effectYaw);
                    trail(poses, buffers, progress, true);
                }
                poses.popPose();
            }
        }
    }

    private static void startup(PoseStack poses, MultiBufferSource buffers, float progress, boolean advancing) {
        VertexConsumer beams = buffers.getBuffer(OmniRenderLayers.additiveDepthColor());
        // spool narrows the ring radii by up to 0.25 toward progress 72; wave cycles between 0 and
        // 1 about every 21 progress units (2π / 0.3).
        float spool = LabCrystallization.portion(progress, 0, 72);
        float wave = 0.5F + 0.5F * (float) Math.sin(progress * 0.3);
        // Ring alpha pulses between 130 and 190, violet while advancing and amber while paused.
        int ringColor = OmniRenderGeometry.argb(advancing ? 0xB9A0FF : 0xFFD58A, 130 + (int) (wave * 60F));
        for (int i = 0; i < 2; i++) {
            // Two rings 0.18 apart, the upper one 0.12 wider; the second takes the negated angle
            // arguments of the first.
            OmniRenderGeometry.ring(poses, beams, 0.25F, 1.03F + i * 0.18F, 0.75F,
                    0.68F - spool * 0.25F + i * 0.12F, 0.035F, 24,
                    i == 0 ? 20F : -20F, 0F, progress * (i == 0 ? 3F : -3F), ringColor);
        }
        // The marker sits at 0.5 minus the input offset in the facing frame; its alpha pulses
        // between 110 and 180.
        float markerX = 0.5F - LabPlatformGeometry.INPUT.getX();
        float markerZ = 0.5F - LabPlatformGeometry.INPUT.getZ();
        OmniRenderGeometry.ring(poses, beams, markerX, 1.32F, markerZ, 0.55F + wave * 0.06F,
                0.045F, 24, 0F, 0F, 0F,
                OmniRenderGeometry.argb(advancing ? 0x93EEE5 : 0xFFD58A,
                        110 + (int) (wave * 70F)));
    }

    private static void trail(PoseStack poses, MultiBufferSource buffers, float progress, boolean output) {
        VertexConsumer beams = buffers.getBuffer(OmniRenderLayers.additiveDepthColor());
        // The tail covers the last 10 progress units but never starts before its phase: at
        // progress 80 on intake it spans 72 to 80, at 130 on delivery 120 to 130.
        float tailStart = Math.max(output ? 112.0F : 72.0F, progress - 10.0F);
        for (int i = 0; i < 10; i++) {
            float start = tailStart + (progress - tailStart) * i / 10.0F;
            float end = tailStart + (progress - tailStart) * (i + 1) / 10.0F;
            Vec3 a = output ? LabCrystallization.outputPosition(start)
                    : LabCrystallization.inputPosition(start);
            Vec3 b = output ? LabCrystallization.outputPosition(end)
                    : LabCrystallization.inputPosition(end);
            // Skips steps whose ends coincide, as at the very start of a phase where progress
            // equals tailStart and every step has zero length.
            if (a.distanceToSqr(b) < 1.0E-6D) {
                continue;
            }
            int rgb = output ? 0x9FF5CF : 0xACB5FF;
            // Alpha rises from 20 on the oldest step to 128 on the newest, so the trail fades
            // behind the sprite.
            int alpha = 20 + i * 12;
            OmniRenderGeometry.beam(poses.last(), beams, a, b, 0.035F, 0.035F,
                    OmniRenderGeometry.argb(rgb, alpha));
        }
    }

    private static void item(PoseStack poses, MultiBufferSource buffers, ItemStack stack, Vec3 position,
            float size, float alpha, float yaw) {
        Minecraft minecraft = Minecraft.getInstance();
        // The item model's particle icon stands in for the item as one flat texture, drawn from
        // the block atlas bound below.
        TextureAtlasSprite sprite = minecraft.getItemRenderer().getModel(stack, minecraft.level, null, 0)
                .getParticleIcon();
        poses.pushPose();
        poses.translate(position.x, position.y, position.z);
        poses.mulPose(Axis.YP.rotationDegrees(yaw));
        poses.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        poses.scale(size, size, size);
        VertexConsumer consumer = buffers.getBuffer(
                RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // Corners go counter-clockwise from bottom-left; bottom corners take V1 and left corners
        // U0, so the texture shows upright.
        float[] xs = {-0.5F, 0.5F, 0.5F, -0.5F};
        float[] ys = {-0.5F, -0.5F, 0.5F, 0.5F};
        // An alpha of 1 maps to 255; the same byte tints the quad and becomes the top byte of the
        // count colour.
        int alphaByte = (int) (alpha * 255F);
        for (int i = 0; i < 4; i++) {
            float u = i == 0 || i == 3 ? sprite.getU0() : sprite.getU1();
            float v = i < 2 ? sprite.getV1() : sprite.getV0();
            consumer.addVertex(poses.last(), xs[i], ys[i], 0F).setColor(255, 255, 255, alphaByte)
                    .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(poses.last(), 0F, 0F, 1F);
        }
        // A count appears only above one; it sits at the lower right, moved 0.015 toward the
        // viewer so it is drawn in front of the quad.
        if (stack.getCount() > 1) {
            poses.translate(0.12D, -0.12D, 0.015D);
            poses.scale(0.024F, -0.024F, 0.024F);
            minecraft.font.drawInBatch(Integer.toString(stack.getCount()), 0F, 0F,
                    (alphaByte << 24) | 0xE7EEFF, false, poses.last().pose(), buffers,
                    Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        }
        poses.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(HighEnergyLabCradleBlockEntity cradle) {
        // Input cradles draw sprites far from their block, so they keep rendering when the block
        // itself is out of view.
        return cradle.input();
    }

    public int getViewDistance() {
        // Same 160 block radius as the effects renderer's full-detail check (160² = 25600).
        return 160;
    }

    @Override
    public AABB getRenderBoundingBox(HighEnergyLabCradleBlockEntity cradle) {
        // Reaches 64 blocks around an input cradle to cover the sprite paths, and 2 blocks for
        // others, enough for the labels above the block.
        return new AABB(cradle.getBlockPos()).inflate(cradle.input() ? 64D : 2D);
    }
}
