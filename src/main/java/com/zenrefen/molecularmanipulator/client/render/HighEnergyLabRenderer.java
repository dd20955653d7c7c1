/*
 * Draws the powered effects entity and registers this renderer and the cradle's block-entity
 * renderer on the client mod bus. Each frame it moves into the scene frame, queues a singularity
 * post effect at each disc centre, then calls the effects geometry twice: once in the solid
 * emissive layer for the core supply route and once in the additive layer for the glow.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.entity.HighEnergyLabEffectsEntity;
import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HighEnergyLabRenderer extends EntityRenderer<HighEnergyLabEffectsEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/block/amethyst_block.png");

    public HighEnergyLabRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HighEnergyLabContent.EFFECTS.get(), HighEnergyLabRenderer::new);
        event.registerBlockEntityRenderer(HighEnergyLabContent.CRADLE_BE.get(),
                HighEnergyLabCradleRenderer::new);
    }

    @Override
    public void render(HighEnergyLabEffectsEntity entity, float yaw, float partialTicks, PoseStack poses,
            MultiBufferSource buffers, int packedLight) {
        if (!entity.powered()) {
            return;
        }
        poses.pushPose();
        // Turns by entity yaw and shifts 4 down and 50 back, the same frame the cradle renderer
        // rebuilds for its sprites.
        poses.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        poses.translate(0.0F, -4.0F, -50.0F);
        // Game time wraps every 240000 ticks, so seconds stays under 12000 and keeps float
        // precision.
        float seconds = (entity.level().getGameTime() % 240000L + partialTicks) / 20.0F;
        // Full ring detail within 160 blocks (160² = 25600).
        boolean fullDetail = entityRenderDispatcher.distanceToSqr(entity) < 25600.0D;
        for (boolean warm : new boolean[] {false, true}) {
            poses.pushPose();
            // Matches the disc centres at ±13 and height 12 used for the rings.
            poses.translate(warm ? 13.0F : -13.0F, 12.0F, 0.0F);
            // Transforms the local origin to get the disc centre in the pose's space; its squared
            // length goes to the queue.
            Vector3f horizon = poses.last().pose().transformPosition(
                    0.0F, 0.0F, 0.0F, new Vector3f());
            // The last argument scales mass by 500/120: 4.30 gives about 17.9, 5.20 about 21.7.
            float mass = warm ? 4.30F : 5.20F;
            CosmicSingularityPostRenderer.enqueue(poses, warm,
                    seconds * 20.0F, horizon.lengthSquared(), mass, mass * (500.0F / 120.0F));
            poses.popPose();
        }
        // The plain pass with glow off draws the bright route and motes; the additive pass then
        // adds the rings, halo and beacons.
        HighEnergyLabEffects.render(poses, buffers.getBuffer(OmniRenderLayers.solidEmissiveColor()),
                true, seconds, fullDetail, false, entity.platform());
        HighEnergyLabEffects.render(poses, buffers.getBuffer(OmniRenderLayers.additiveDepthColor()),
                true, seconds, fullDetail, true, entity.platform());
        poses.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(HighEnergyLabEffectsEntity entity) {
        return TEXTURE;
    }
}
