/*
 * While the player targets a block and holds the mainframe item in either hand, this draws a
 * translucent model of the building at the spot it would be placed, plus a line box around its
 * bounds. Both are tinted cyan-green when placement is allowed and red otherwise. The handler runs
 * each frame at the after-translucent-blocks stage. The validity result is cached in static fields
 * keyed by level, game tick, origin, facing and hand, and clear resets that key so the next frame
 * recomputes it.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;
import com.zenrefen.molecularmanipulator.client.render.StarSeaCalculationModel;
import com.zenrefen.molecularmanipulator.registry.StarSeaCalculationContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class StarSeaCalculationPlacementPreview {
	private static Level checkedLevel;
	private static BlockPos checkedOrigin;
	private static Direction checkedFacing;
	private static InteractionHand checkedHand;
	/**
	 * Sentinel tick value that makes the first frame after a reset run the placement check.
	 */
	private static long checkedTick = Long.MIN_VALUE;
	/**
	 * Only meaningful together with the key fields; clear leaves it alone, but nulling
	 * checkedLevel forces a recompute before it is read again.
	 */
	private static boolean valid;

	private StarSeaCalculationPlacementPreview() {
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
		var mc = Minecraft.getInstance();
		// An open screen, spectator mode or a miss hides the preview and drops the cached key.
		if (mc.level == null || mc.player == null || mc.screen != null || mc.player.isSpectator() ||
			!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
			clear();
			return;
		}
		var hand = heldHand(mc);
		if (hand == null) {
			clear();
			return;
		}
		var stack = mc.player.getItemInHand(hand);
		var context = new BlockPlaceContext(mc.player, hand, stack, hit);
		var origin = context.getClickedPos();
		// The building faces back toward the player, opposite their horizontal look direction.
		var facing = context.getHorizontalDirection().getOpposite();
		// Placement validity is re-evaluated at most once per tick unless the target changes
		if (checkedLevel != mc.level || checkedTick != mc.level.getGameTime() || !origin.equals(checkedOrigin) || checkedFacing != facing || checkedHand != hand) {
			valid = StarSeaCalculationContent.BLOCK.get().canPlaceBuilding(context, facing);
			checkedLevel = mc.level;
			checkedTick = mc.level.getGameTime();
			checkedOrigin = origin;
			checkedFacing = facing;
			checkedHand = hand;
		}
		var bounds = StarSeaCalculationMainframeBlock.bounds(origin, facing);
		// Drawing is skipped when the building is off-screen, but the validity cache above has
		// already been refreshed.
		if (!event.getFrustum().isVisible(bounds)) return;
		float r = valid ? 0.35F : 1f;
		float g = valid ? 1f : 0.24F;
		float b = valid ? 0.85F : 0.16F;
		var camera = event.getCamera().getPosition();
		var poses = event.getPoseStack();
		var buffers = mc.renderBuffers().bufferSource();
		poses.pushPose();
		// Vertices are placed relative to the camera, so the block origin is shifted by the camera
		// position before the model's own facing transform.
		poses.translate(origin.getX() - camera.x, origin.getY() - camera.y, origin.getZ() - camera.z);
		StarSeaCalculationModel.transform(poses, facing);
		StarSeaCalculationModel.draw(poses, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
			r, g, b, 0.42F, true);
		// The batch is flushed right away so the translucent model is drawn within this render
		// stage.
		buffers.endBatch(Sheets.translucentCullBlockSheet());
		poses.popPose();
		poses.pushPose();
		poses.translate(-camera.x, -camera.y, -camera.z);
		// The box is grown slightly so its lines sit just outside block faces instead of
		// overlapping them.
		LevelRenderer.renderLineBox(poses, buffers.getBuffer(RenderType.lines()), bounds.inflate(0.003), r, g, b, 0.8F);
		buffers.endBatch(RenderType.lines());
		poses.popPose();
	}

	private static InteractionHand heldHand(Minecraft mc) {
		// The main hand is checked first, so it wins when both hands hold the item.
		if (mc.player.getMainHandItem().is(StarSeaCalculationContent.ITEM.get())) return InteractionHand.MAIN_HAND;
		if (mc.player.getOffhandItem().is(StarSeaCalculationContent.ITEM.get())) return InteractionHand.OFF_HAND;
		return null;
	}

	/**
	 * Public so other code can force a fresh validity check; it resets only the cache key.
	 */
	public static void clear() {
		checkedLevel = null;
		checkedOrigin = null;
		checkedFacing = null;
		checkedHand = null;
		checkedTick = Long.MIN_VALUE;
	}
}
