/*
 * Draws a formed star orrery core: a pedestal and a tilted spinning dial, a gem, the well and
 * gear, one ring model per lit ring, an energy ring and six orbiting crystals, then crystal, rain
 * and glow effect layers. capture can record the model geometry into a CPU batch ahead of the
 * frame. render then replays that batch through the snapshot's cursor and falls back to live
 * drawing for anything the cursor does not take. capture and render both walk modelPass through a
 * DrawSink, so recorded and live parts share the same order and transforms. Static caches of
 * quads, models, batches per geometry and clocks per block entity are shared by all instances and
 * emptied together by clear, which runs on the render thread and on logout.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;

/**
 * Client-only, and subscribed to the event bus for logout. It serves both as the block entity
 * renderer and as the early-frame geometry source whose snapshots render consumes.
 */
@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class StarOrreryRenderer implements
		BlockEntityRenderer<StarComputationEngineCoreBlockEntity>,
		EarlyFrameGeometry.Source<StarComputationEngineCoreBlockEntity,
			StarOrreryRenderer.Snapshot> {
	/**
	 * Indexed by visual tier minus one, clamped, and by StarOrreryLayout.tierOf for rings; for
	 * example, visual tier 5 gives clamp(4, 0, 2) = 2, which is "terminal".
	 */
	public static final String[] FORMS = {"reference", "quantum", "terminal"};
	public static final String[] PARTS = {
		"floating_pedestal",
		"floating_pedestal_glow",
		"floating_pedestal_dial",
		"floating_pedestal_dial_glow",
		"floating_front_gem",
		"energy_well",
		"gear",
		"well_beams",
		"energy_ring",
		"float_crystal"
	};
	/**
	 * Filtered quads per model id, filled lazily by prepare and emptied only by clear.
	 */
	private static final Map<ModelResourceLocation, List<BakedQuad>> QUADS =
		new HashMap<>();
	private static final StarOrreryModelCache MODELS = new StarOrreryModelCache();
	private static final StarOrreryParallelEffects PARALLEL =
		new StarOrreryParallelEffects();
	/**
	 * Keyed by geometry identity rather than equals; every access synchronizes on this map.
	 */
	private static final IdentityHashMap<ParallelEffectGeometry,
		StarOrreryModelBatch> CPU_BATCHES = new IdentityHashMap<>();
	/**
	 * Weak keys let a clock entry drop once its block entity is no longer strongly reachable.
	 */
	private static final Map<StarComputationEngineCoreBlockEntity,
		StarOrreryCoreEffects.AccretionClock> CLOCKS = new WeakHashMap<>();
	/**
	 * Packed light with block and sky light both at 15.
	 */
	private static final int FULL = 0xF000F0;
	private static final float[] QUAD_BRIGHTNESS = {1f, 1f, 1f, 1f};
	/**
	 * Scratch light array refilled on each direct quad write in drawPrepared.
	 */
	private static final int[] QUAD_LIGHT = new int[4];
	/**
	 * Scratch quaternion handed to planeRotation for every ring, so ring rotations must be applied
	 * before the next ring reuses it.
	 */
	private static final Quaternionf RING_NORMAL = new Quaternionf();

	public StarOrreryRenderer(
		final BlockEntityRendererProvider.Context unused
	) {
	}

	/**
	 * For example, ("quantum", "gear") resolves to the standalone model
	 * block/star_orrery/quantum/gear in this mod's namespace.
	 */
	public static ModelResourceLocation model(
		final String form,
		final String part
	) {
		return ModelResourceLocation.standalone(
			MolecularManipulator.id("block/star_orrery/" + form + "/" + part)
		);
	}

	/**
	 * Off the render thread the call is queued to run there, and this invocation returns without
	 * clearing anything yet.
	 */
	public static void clear() {
		if (!RenderSystem.isOnRenderThread()) {
			RenderSystem.recordRenderCall(StarOrreryRenderer::clear);
			return;
		}
		PARALLEL.close();
		StarOrreryGpuRain.clear();
		// Every step runs even if an earlier one faults; the first fault
		// propagates and later ones are attached as suppressed.
		Throwable failure = null;
		try {
			releaseCpuBatches();
		} catch (final RuntimeException | Error error) {
			failure = error;
		}
		try {
			StarOrreryModelBatch.clear();
		} catch (final RuntimeException | Error error) {
			if (failure == null) {
				failure = error;
			} else if (error != failure) {
				failure.addSuppressed(error);
			}
		}
		// These caches are emptied even when a batch release faulted, so stale quads and clocks
		// never survive a clear.
		QUADS.clear();
		CLOCKS.clear();
		MODELS.close();
		if (failure instanceof RuntimeException runtimeFailure) {
			throw runtimeFailure;
		}
		if (failure instanceof Error errorFailure) {
			throw errorFailure;
		}
	}

	/**
	 * The batch is removed under the lock but released outside it, so a slow release does not
	 * block capture.
	 */
	@Override
	public void release(final ParallelEffectGeometry geometry) {
		final StarOrreryModelBatch batch;
		synchronized (CPU_BATCHES) {
			batch = CPU_BATCHES.remove(geometry);
		}
		if (batch != null) {
			batch.release();
		}
	}

	/**
	 * Snapshots and empties the map under the lock, then releases the batches without holding it.
	 */
	private static void releaseCpuBatches() {
		final ArrayList<StarOrreryModelBatch> batches;
		synchronized (CPU_BATCHES) {
			if (CPU_BATCHES.isEmpty()) {
				return;
			}
			batches = new ArrayList<>(CPU_BATCHES.values());
			CPU_BATCHES.clear();
		}
		// Every batch is released even if a sibling's release faults; the first
		// fault propagates and later ones are attached as suppressed.
		Throwable failure = null;
		for (final StarOrreryModelBatch batch : batches) {
			try {
				batch.release();
			} catch (final RuntimeException | Error error) {
				if (failure == null) {
					failure = error;
				} else if (error != failure) {
					failure.addSuppressed(error);
				}
			}
		}
		if (failure instanceof RuntimeException runtimeFailure) {
			throw runtimeFailure;
		}
		if (failure instanceof Error errorFailure) {
			throw errorFailure;
		}
	}

	@SubscribeEvent
	public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Holds the values computed at capture so render draws with the same form, time and lighting
	 * as the recorded geometry; its batch is closed at most once.
	 */
	public static final class Snapshot implements EarlyFrameGeometry.Snapshot {
		private final StarOrreryModelBatch batch;
		private final String form;
		private final int lit;
		private final int effects;
		private final int packedLight;
		private final float t;
		private final long gameTime;
		private final Vec3 cameraRelative;
		private final double distanceSqr;
		private final boolean detailed;
		private boolean closed;

		private Snapshot(
			final StarOrreryModelBatch batch,
			final String form,
			final int lit,
			final int effects,
			final float t,
			final long gameTime,
			final int packedLight,
			final Vec3 cameraRelative,
			final double distanceSqr,
			final boolean detailed
		) {
			this.batch = batch;
			this.form = form;
			this.lit = lit;
			this.effects = effects;
			this.t = t;
			this.gameTime = gameTime;
			this.packedLight = packedLight;
			this.cameraRelative = cameraRelative;
			this.distanceSqr = distanceSqr;
			this.detailed = detailed;
		}

		/**
		 * Usable only while this snapshot is open and its batch still accepts replay.
		 */
		private boolean usable() {
			return !this.closed && this.batch.usable();
		}

		/**
		 * A closed snapshot yields no cursor, so renderFrame draws every part live.
		 */
		private StarOrreryModelBatch.Cursor openCursor() {
			return this.closed ? null : this.batch.openCursor();
		}

		@Override
		public void close() {
			if (this.closed) {
				return;
			}
			this.closed = true;
			this.batch.close();
		}
	}

	@Override
	public void render(
		final StarComputationEngineCoreBlockEntity be,
		final float partialTick,
		final PoseStack poses,
		final MultiBufferSource buffers,
		final int packedLight,
		final int overlay
	) {
		if (!be.isStarOrrery() || !be.isFormed() || be.getLevel() == null) {
			return;
		}
		// Null when no geometry was captured for this block entity this frame.
		var snapshot = EarlyFrameGeometry.take(this, be, partialTick, poses);
		// A snapshot that is no longer usable or was captured under other light
		// is discarded.
		if (snapshot != null
			&& (!snapshot.usable() || snapshot.packedLight != packedLight)) {
			snapshot.close();
			snapshot = null;
		}
		// Without a snapshot, everything is computed and drawn live; with one, try-with-resources
		// closes it after the frame even if drawing throws.
		if (snapshot == null) {
			renderFrame(be, partialTick, poses, buffers, packedLight, null);
			return;
		}
		final var frame = snapshot;
		try (frame) {
			renderFrame(be, partialTick, poses, buffers, packedLight, frame);
		}
	}

	@Override
	public Snapshot capture(
		final StarComputationEngineCoreBlockEntity be,
		final float partialTick,
		final PoseStack base,
		final ParallelEffectGeometry geometry
	) {
		// Under shader packs nothing is captured, and renderFrame takes the live path.
		if (SingularityEffectLayers.shadersActive()) {
			return null;
		}
		if (!be.isStarOrrery() || !be.isFormed() || be.getLevel() == null) {
			return null;
		}
		// Shaders were ruled out above, so the cache is prepared for the non-shader path.
		MODELS.prepare(false);
		final int effects = ModConfig.DYNAMIC_EFFECT_LEVEL.get();
		final var cameraRelative = Minecraft.getInstance().gameRenderer.getMainCamera()
			.getPosition().subtract(be.getBlockPos().getCenter());
		final var distanceSqr = cameraRelative.lengthSqr();
		final var detailed = StarOrreryEffects.isDetailed(effects, distanceSqr);
		final var gameTime = be.getLevel().getGameTime();
		final var t = StarOrreryMotion.timeSeconds(gameTime, partialTick, effects);
		final var form = FORMS[Math.clamp(be.getVisualTier() - 1, 0, FORMS.length - 1)];
		final var lit = be.getLitRings();
		final var packedLight = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos());
		final StarOrreryModelBatch batch;
		synchronized (CPU_BATCHES) {
			// One batch is reused per geometry across frames until release or clear removes it.
			batch = CPU_BATCHES.computeIfAbsent(geometry,
				key -> new StarOrreryModelBatch());
		}
		// A batch that cannot begin recording means no snapshot this frame.
		if (batch.begin() == null) {
			return null;
		}
		try {
			// Records on a fresh stack seeded from the top pose of base, so base itself is never
			// pushed or modified.
			PoseStack poses = copyPose(base);
			poses.translate(0.5, 0.5, 0.5);
			final var facing =
				be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
			poses.mulPose(Axis.YP.rotationDegrees(facingAngle(facing)));
			modelPass(
				poses,
				form,
				lit,
				effects,
				t,
				gameTime,
				partialTick,
				packedLight,
				distanceSqr,
				new CaptureSink(batch)
			);
			// A batch with nothing recorded, or one that fails to seal, is closed rather than
			// handed out.
			if (batch.count() == 0 || !batch.seal()) {
				batch.close();
				return null;
			}
			return new Snapshot(
				batch,
				form,
				lit,
				effects,
				t,
				gameTime,
				packedLight,
				cameraRelative,
				distanceSqr,
				detailed
			);
		} catch (final BudgetExceeded exceeded) {
			batch.close();
			return null;
		} catch (final RuntimeException | Error failure) {
			try {
				batch.close();
			} catch (final RuntimeException | Error closing) {
				failure.addSuppressed(closing);
			}
			throw failure;
		}
	}

	/**
	 * A snapshot supplies every per-frame value except flowTime, which always comes from the live
	 * clock. Without a snapshot, the model cache is prepared here for the current shader state.
	 */
	private void renderFrame(
		final StarComputationEngineCoreBlockEntity be,
		final float partialTick,
		final PoseStack poses,
		final MultiBufferSource buffers,
		final int packedLight,
		final Snapshot snapshot
	) {
		if (snapshot == null) {
			final var shaders = SingularityEffectLayers.shadersActive();
			// Under shaders, captured CPU batches are released.
			if (shaders) {
				releaseCpuBatches();
			}
			MODELS.prepare(shaders);
		}
		final var effects = snapshot != null ? snapshot.effects : ModConfig.DYNAMIC_EFFECT_LEVEL.get();
		final var cameraRelative = snapshot != null ? snapshot.cameraRelative
			: Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
			.subtract(be.getBlockPos().getCenter());
		final var distanceSqr = snapshot != null ? snapshot.distanceSqr : cameraRelative.lengthSqr();
		final var detailed = snapshot != null ? snapshot.detailed : StarOrreryEffects.isDetailed(effects, distanceSqr);
		final var gameTime = snapshot != null ? snapshot.gameTime : be.getLevel().getGameTime();
		final var t = snapshot != null ? snapshot.t : StarOrreryMotion.timeSeconds(gameTime, partialTick, effects);
		final var form = snapshot != null ? snapshot.form : FORMS[Math.clamp(be.getVisualTier() - 1, 0, FORMS.length - 1)];
		final var lit = snapshot != null ? snapshot.lit : be.getLitRings();
		// Every transform below is undone by the popPose in finally, even if a draw throws.
		poses.pushPose();
		try {
			poses.translate(0.5, 0.5, 0.5);
			final var facing =
				be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
			final var yaw = facingAngle(facing);
			poses.mulPose(Axis.YP.rotationDegrees(yaw));
			// Camera offset rotated into the orrery's unrotated layout frame.
			final var anchorCamera = cameraInLayout(facing, cameraRelative);
			// The clock is sampled in seconds, for example game time 100 with partial tick 0.5
			// gives 5.025. It runs only when effects are enabled and at least one ring is lit.
			final var flowTime = CLOCKS
				.computeIfAbsent(be, key -> new StarOrreryCoreEffects.AccretionClock())
				.sample(
					(be.getLevel().getGameTime() + (double) partialTick) / 20.0,
					be.getVisualActivity(),
					effects > 0 && lit > 0
				);
			// Null means rain is written on the CPU into rain layers further below.
			final var gpuRain = StarOrreryGpuRain.capture(
				poses,
				buffers,
				lit,
				effects,
				distanceSqr,
				flowTime
			);
			// Parallel effect preparation is always used when GPU models are inactive; otherwise
			// it is used only when anchor effects report work.
			final var parallelWork = !MODELS.gpuActive()
				|| StarOrreryAnchorEffects.hasParallelWork(lit, anchorCamera);
			final var cursor = snapshot == null ? null : snapshot.openCursor();
			// prepared is null when there is no parallel work, and each effect layer is then
			// rendered inline below.
			try (final var prepared =
					parallelWork
						? PARALLEL.start(
							poses,
							lit,
							effects,
							anchorCamera,
							t,
							flowTime,
							distanceSqr,
							detailed,
							gpuRain == null
						)
						: null) {
				// The cursor replays a captured part if it accepts it; otherwise the part is drawn
				// live this frame.
				final DrawSink drawSink = (
					drawPoses,
					drawForm,
					part,
					light,
					translucent,
					brightness,
					alpha
				) -> {
					// A part with no quads yields null and is skipped.
					final var command = prepare(drawForm, part, translucent);
					if (command == null) {
						return;
					}
					if (cursor != null && cursor.submit(
						command.id,
						command.type,
						command.quads,
						light,
						brightness,
						alpha,
						buffers
					)) {
						return;
					}
					drawPrepared(drawPoses, command, buffers, light, brightness, alpha);
				};
				modelPass(
					poses,
					form,
					lit,
					effects,
					t,
					gameTime,
					partialTick,
					packedLight,
					distanceSqr,
					drawSink
				);
				StarOrreryWellEffects.render(poses, buffers, lit, effects, distanceSqr);
				StarOrreryNebulaRenderer.enqueue(
					poses,
					lit,
					t,
					flowTime,
					effects,
					distanceSqr
				);
				// Rain and glow layers are drawn only when at least one effect ring is visible.
				final var effectRings = StarOrreryEffects.visibleRings(lit, effects, distanceSqr);
				final var crystal = OmniRenderLayers.starOrreryCrystal(buffers);
				// Each vertex batch closes before the next layer begins.
				try (final var batch = SingularityShaderVertices.batch(crystal)) {
					if (prepared != null) {
						prepared.crystal(crystal);
					} else {
						StarOrreryAnchorEffects.render(
							poses,
							crystal,
							lit,
							effects,
							anchorCamera,
							t,
							false
						);
						if (effectRings > 0) {
							StarOrreryEffects.render(
								poses,
								crystal,
								effectRings,
								t,
								detailed,
								false
							);
						}
					}
				}
				// Rain and glow are drawn in this order: rain, glow, then rain glow.
				if (effectRings > 0) {
					if (gpuRain != null) {
						gpuRain.submit(false);
					} else {
						final var rain = OmniRenderLayers.starOrreryRain(buffers, false);
						try (final var batch = SingularityShaderVertices.batch(rain)) {
							if (prepared != null) {
								prepared.rain(rain, false);
							} else {
								StarOrreryCoreEffects.renderRain(
									poses, rain, lit, effects, distanceSqr, flowTime, false
								);
								StarOrreryCoreEffects.renderBuildingRain(
									poses, rain, lit, effects, distanceSqr, flowTime, t, false
								);
							}
						}
					}
					final var glow = OmniRenderLayers.starOrreryGlow(buffers);
					try (final var batch = SingularityShaderVertices.batch(glow)) {
						if (prepared != null) {
							prepared.glow(glow);
						} else {
							StarOrreryEffects.render(
								poses,
								glow,
								effectRings,
								t,
								detailed,
								true
							);
							StarOrreryAnchorEffects.render(
								poses,
								glow,
								lit,
								effects,
								anchorCamera,
								t,
								true
							);
						}
					}
					if (gpuRain != null) {
						gpuRain.submit(true);
					} else {
						final var rainGlow = OmniRenderLayers.starOrreryRain(buffers, true);
						try (final var batch = SingularityShaderVertices.batch(rainGlow)) {
							if (prepared != null) {
								prepared.rain(rainGlow, true);
							} else {
								StarOrreryCoreEffects.renderRain(
									poses, rainGlow, lit, effects, distanceSqr, flowTime, true
								);
								StarOrreryCoreEffects.renderBuildingRain(
									poses, rainGlow, lit, effects, distanceSqr, flowTime, t, true
								);
							}
						}
					}
				}
			} finally {
				// The cursor is closed even when an effect layer throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		} finally {
			poses.popPose();
		}
	}

	/**
	 * Parts are emitted in a fixed order, and capture and render both depend on that order
	 * matching. With lit = 3, rings ring_1 to ring_3 are drawn, each in the form of its own tier
	 * rather than the block's form.
	 */
	private static void modelPass(
		final PoseStack poses,
		final String form,
		final int lit,
		final int effects,
		final float t,
		final long gameTime,
		final float partialTick,
		final int packedLight,
		final double distanceSqr,
		final DrawSink sink
	) {
		draw(poses, sink, form, "floating_pedestal", packedLight, false, 1f);
		draw(poses, sink, form, "floating_pedestal_glow", FULL, true, 1f);
		// The dial transform applies only to the dial and its glow.
		poses.pushPose();
		poses.translate(0, StarOrreryPedestalMotion.DIAL_Y, 0);
		poses.mulPose(com.mojang.math.Axis.XP.rotation(StarOrreryPedestalMotion.DIAL_TILT));
		poses.mulPose(
			com.mojang.math.Axis.YP.rotation(
				StarOrreryPedestalMotion.dialRotation(
					gameTime, partialTick, lit, effects
				)
			)
		);
		draw(poses, sink, form, "floating_pedestal_dial", packedLight, false, 1f);
		draw(poses, sink, form, "floating_pedestal_dial_glow", FULL, true, 1f);
		poses.popPose();
		draw(poses, sink, form, "floating_front_gem", FULL, false, 1f);
		draw(poses, sink, form, "energy_well", FULL, false, 1f);
		draw(poses, sink, form, "gear", packedLight, false, 1f);
		for (var ring = 0; ring < lit; ring++) {
			final var tierForm = FORMS[StarOrreryLayout.tierOf(ring)];
			poses.pushPose();
			poses.mulPose(StarOrreryMotion.planeRotation(RING_NORMAL, ring, lit, t));
			poses.mulPose(
				com.mojang.math.Axis.YP.rotation(
					StarOrreryEffects.beltSpin(ring, lit, t)
				)
			);
			draw(
				poses,
				sink,
				tierForm,
				"ring_" + (ring + 1),
				packedLight,
				false,
				1f
			);
			// Embedded crystals and well beams need effect level 2 or higher.
			if (effects > 1) {
				embeddedCrystals(poses, sink, tierForm, ring);
			}
			poses.popPose();
		}
		if (effects > 1) {
			draw(poses, sink, form, "well_beams", FULL, true, 0.25f);
		}
		poses.pushPose();
		// The energy ring bobs by up to 0.3 at sin(1.3t) and spins at 0.5 radians per second.
		poses.translate(0, 0.3 * Math.sin(t * 1.3), 0);
		poses.mulPose(com.mojang.math.Axis.YP.rotation(t * 0.5f));
		draw(poses, sink, form, "energy_ring", FULL, true, 1f);
		poses.popPose();
		// Six crystals sit 60 degrees apart on a radius of 8.5, with odd indices raised by 4. For
		// example, j = 1 gives an angle of pi/3, so x is about 4.25, z is about 7.36 and y is
		// about -20.5 plus a small bob.
		for (var j = 0; j < 6; j++) {
			final var a = Math.PI * 2 * j / 6;
			poses.pushPose();
			poses.translate(
				8.5 * Math.cos(a),
				-24.5 + ((j % 2) * 4) + (0.4 * Math.sin(t * 1.7 + j)),
				8.5 * Math.sin(a)
			);
			poses.mulPose(
				com.mojang.math.Axis.YP.rotation(t * 0.8f + j)
			);
			// Only j = 1 and j = 4 glitch, and only with lit rings and visible effects. A phase of
			// 1 drops alpha to 0.35 and jitters the crystal sideways.
			final var phase = j % 3 == 1 && lit > 0
				&& StarOrreryEffects.effectsVisible(effects, distanceSqr)
				? StarOrreryCoreEffects.glitch(j, t) : 0f;
			poses.translate(phase * 0.22 * Math.sin(t * 70.0), 0, phase * 0.12);
			draw(
				poses,
				sink,
				form,
				"float_crystal",
				FULL,
				true,
				1f,
				1f - (phase * 0.65f)
			);
			poses.popPose();
		}
	}

	/**
	 * Lays each crystal on its side, then squashes it to 0.28 by 0.4 by 0.18 before drawing.
	 */
	private static void embeddedCrystals(
		final PoseStack poses,
		final DrawSink sink,
		final String form,
		final int ring
	) {
		final var count = StarOrreryEffects.embeddedCrystalCount(ring);
		for (var index = 0; index < count; index++) {
			poses.pushPose();
			poses.translate(
				StarOrreryEffects.embeddedCrystalX(ring, index),
				StarOrreryEffects.embeddedCrystalY(ring, index),
				StarOrreryEffects.embeddedCrystalZ(ring, index)
			);
			poses.mulPose(
				com.mojang.math.Axis.YP.rotation(
					StarOrreryEffects.embeddedCrystalYaw(ring, index)
				)
			);
			poses.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-90));
			poses.scale(0.28f, 0.4f, 0.18f);
			draw(
				poses,
				sink,
				form,
				"float_crystal",
				FULL,
				true,
				1f
			);
			poses.popPose();
		}
	}

	/**
	 * Draws at full alpha.
	 */
	private static void draw(
		final PoseStack poses,
		final DrawSink sink,
		final String form,
		final String part,
		final int light,
		final boolean translucent,
		final float brightness
	) {
		draw(poses, sink, form, part, light, translucent, brightness, 1f);
	}

	private static void draw(
		final PoseStack poses,
		final DrawSink sink,
		final String form,
		final String part,
		final int light,
		final boolean translucent,
		final float brightness,
		final float alpha
	) {
		sink.draw(poses, form, part, light, translucent, brightness, alpha);
	}

	/**
	 * The quad list is cached by id alone, so it reflects the chunk layer of the first request for
	 * that id. A fixed seed of 42 keeps the quad selection stable, and an empty list makes the
	 * part skip.
	 */
	private static Prepared prepare(
		final String form,
		final String part,
		final boolean translucent
	) {
		final var mc = Minecraft.getInstance();
		final var chunkLayer = translucent
			? RenderType.translucent()
			: RenderType.cutout();
		final var id = model(form, part);
		final var quads = QUADS.computeIfAbsent(
			id,
			key ->
				mc.getModelManager().getModel(key).getQuads(
					null,
					null,
					RandomSource.create(42),
					ModelData.EMPTY,
					chunkLayer
				).stream()
					.filter(quad -> keepWellMaterial(
						part,
						quad.getSprite().contents().name()
					))
					.toList()
		);
		if (quads.isEmpty()) {
			return null;
		}
		// These three parts use an additive emissive layer regardless of the translucent flag.
		final var glow = part.equals("well_beams")
			|| part.equals("floating_pedestal_glow")
			|| part.equals("floating_pedestal_dial_glow");
		final var layer = glow
			? OmniRenderLayers.additiveEmissive(TextureAtlas.LOCATION_BLOCKS)
			: translucent
				? Sheets.translucentCullBlockSheet()
				: Sheets.cutoutBlockSheet();
		return new Prepared(id, quads, layer, translucent, glow);
	}

	/**
	 * Opaque, non-glow parts try the GPU path first, then the cached model submit, then writing
	 * each quad directly.
	 */
	private static void drawPrepared(
		final PoseStack poses,
		final Prepared prepared,
		final MultiBufferSource buffers,
		final int light,
		final float brightness,
		final float alpha
	) {
		if (
			!prepared.translucent
			&& !prepared.glow
			&& MODELS.submitGpu(
				prepared.id,
				prepared.quads,
				buffers,
				prepared.type,
				poses.last(),
				light,
				brightness,
				alpha
			)
		) {
			return;
		}
		final var buffer = buffers.getBuffer(prepared.type);
		if (MODELS.submit(
			prepared.id,
			prepared.quads,
			buffer,
			poses.last(),
			light,
			brightness,
			alpha
		)) {
			return;
		}
		// Neither cached path took the model; write its quads directly.
		Arrays.fill(QUAD_LIGHT, light);
		for (final var quad : prepared.quads) {
			buffer.putBulkData(
				poses.last(),
				quad,
				QUAD_BRIGHTNESS,
				brightness,
				brightness,
				brightness,
				alpha,
				QUAD_LIGHT,
				OverlayTexture.NO_OVERLAY,
				false
			);
		}
	}

	/**
	 * Copies only the top pose and normal; the new stack has no deeper entries.
	 */
	private static PoseStack copyPose(final PoseStack base) {
		final var poses = new PoseStack();
		poses.last().pose().set(base.last().pose());
		poses.last().normal().set(base.last().normal());
		return poses;
	}

	/**
	 * For example, energy_well with molecularmanipulator:block/x/wellglow is dropped, while any
	 * other part keeps that texture.
	 */
	static boolean keepWellMaterial(
		final String part,
		final ResourceLocation texture
	) {
		// The energy well drops its quads that use this mod's wellglow texture.
		return !part.equals("energy_well")
			|| !texture.getNamespace().equals("molecularmanipulator")
			|| !texture.getPath().endsWith("/wellglow");
	}

	/**
	 * A resolved draw: the model id, its filtered quads, the target render type and the flags that
	 * choose a path in drawPrepared.
	 */
	private record Prepared(
		ModelResourceLocation id,
		List<BakedQuad> quads,
		RenderType type,
		boolean translucent,
		boolean glow
	) {
	}

	/**
	 * Receives each part from modelPass, so capture can record parts and render can draw or replay
	 * them.
	 */
	private interface DrawSink {
		void draw(
			PoseStack poses,
			String form,
			String part,
			int light,
			boolean translucent,
			float brightness,
			float alpha
		);
	}

	/**
	 * Shared instance with no message, suppression or stack trace, making the throw cheap; only
	 * capture catches it.
	 */
	private static final class BudgetExceeded extends RuntimeException {
		private static final BudgetExceeded INSTANCE = new BudgetExceeded();

		private BudgetExceeded() {
			super(null, null, false, false);
		}
	}

	/**
	 * Records each part with its cached mesh. When the batch refuses, it throws to abort the whole
	 * capture rather than recording part of a frame.
	 */
	private static final class CaptureSink implements DrawSink {
		private final StarOrreryModelBatch batch;

		private CaptureSink(final StarOrreryModelBatch batch) {
			this.batch = batch;
		}

		@Override
		public void draw(
			final PoseStack poses,
			final String form,
			final String part,
			final int light,
			final boolean translucent,
			final float brightness,
			final float alpha
		) {
			final var command = prepare(form, part, translucent);
			if (command == null) {
				return;
			}
			final var mesh = MODELS.mesh(command.id, command.quads);
			if (!batch.add(
				command.id,
				command.type,
				command.quads,
				mesh,
				poses.last(),
				light,
				brightness,
				alpha
			)) {
				throw BudgetExceeded.INSTANCE;
			}
		}
	}

	/**
	 * For example, a terrain distance of 192 gives 271.53 + 72.75 = 344.28, which rounds up to
	 * 345. The 42 matches the inflation of the render bounding box.
	 */
	static int viewDistance(final double terrainDistance) {
		return (int) Math.ceil(
			Math.sqrt(2) * terrainDistance + Math.sqrt(3) * 42
		);
	}

	/**
	 * Yaw in degrees about Y; UP and DOWN throw because the block state is only read as a
	 * horizontal facing.
	 */
	static float facingAngle(final Direction facing) {
		return switch (facing) {
			case NORTH -> 0;
			case EAST -> -90;
			case SOUTH -> -180;
			case WEST -> 90;
			case UP, DOWN -> throw new IllegalArgumentException(
				"Horizontal facing required"
			);
		};
	}

	/**
	 * Rotates the offset about Y by the facing angle. For EAST (-90 degrees) this maps (x, y, z)
	 * to (z, y, -x), so a camera at (1, 0, 0) becomes (0, 0, -1).
	 */
	static Vec3 cameraInLayout(
		final Direction facing,
		final Vec3 relative
	) {
		final var angle = Math.toRadians(facingAngle(facing));
		final var sin = Math.sin(angle);
		final var cos = Math.cos(angle);
		return new Vec3(
			relative.x * cos - relative.z * sin,
			relative.y,
			relative.x * sin + relative.z * cos
		);
	}

	static Quaternionf normalRotation(
		final double yaw,
		final double pitch
	) {
		return applyNormal(new Quaternionf(), yaw, pitch);
	}

	static Quaternionf applyNormal(
		final Quaternionf target,
		final double yaw,
		final double pitch
	) {
		return StarOrreryMotion.restRotation(target, yaw, pitch);
	}

	/**
	 * Takes the larger of the chunk render distance in blocks and the renderer's own distance; for
	 * example, 12 chunks gives 192 and a view distance of 345.
	 */
	public int getViewDistance() {
		final var mc = Minecraft.getInstance();
		return viewDistance(Math.max(
			mc.options.getEffectiveRenderDistance() * 16.0,
			mc.gameRenderer.getRenderDistance()
		));
	}

	@Override
	public boolean shouldRenderOffScreen(
		final StarComputationEngineCoreBlockEntity be
	) {
		// Drawn even when the block itself is off screen.
		return true;
	}

	@Override
	public AABB getRenderBoundingBox(
		final StarComputationEngineCoreBlockEntity be
	) {
		// The block box grows by 42 on every side, giving an 85-block cube.
		return new AABB(be.getBlockPos()).inflate(42);
	}
}
