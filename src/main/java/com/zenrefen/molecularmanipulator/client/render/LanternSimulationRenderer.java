/*
 * Draws a full-screen shader pass at the end of each level frame. It gathers up to 32 light
 * sources: lit lantern blocks (only while the simulation is active for the local player) and every
 * player holding a lit lantern item. These are kept sorted by squared distance from the camera and
 * uploaded as camera-relative positions. Before drawing, the main target's color and depth are
 * blitted into a private texture target so the shader can sample the scene while writing into the
 * main target. That static target is reused across frames, rebuilt when the level, size or stencil
 * mode changes, and freed on logout. SavedState wraps each draw and release and restores the GL
 * bindings it captured.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.block.SimulationLanternBlock;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.world.LanternSimulation;
import com.zenrefen.molecularmanipulator.world.SimulationLanternLights;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws the lantern simulation as a full-screen pass after the level has
 * rendered, using a copy of the scene's color and depth as shader input.
 */
@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class LanternSimulationRenderer {
    /**
     * Caps both light arrays; LIGHT_POSITIONS holds x, y, z triples, so its length is 96.
     */
    private static final int MAX_LIGHTS = 32;
    /**
     * Used by the shader, by isObserverLit, and added to the sensor distance when computing the
     * light cutoff.
     */
    private static final float LIGHT_RADIUS = 10.0F;
    private static final float BOUNDARY_WIDTH = 1.0F;
    /**
     * Camera-relative float positions, nearest first, kept in step with LIGHT_DISTANCES; only the
     * first lightCount entries are current, the rest keep values from earlier frames.
     */
    private static final float[] LIGHT_POSITIONS = new float[MAX_LIGHTS * 3];
    /**
     * Squared distances from the camera, ascending, matching LIGHT_POSITIONS slot for slot.
     */
    private static final double[] LIGHT_DISTANCES = new double[MAX_LIGHTS];
    private static int lightCount;
    /**
     * Private copy of the main target, created lazily; sceneLevel records the level it was created
     * for so a level change forces a rebuild.
     */
    private static RenderTarget scene;
    private static Level sceneLevel;

    private LanternSimulationRenderer() {
    }

    /**
     * Lowest priority, so this runs after other handlers of the same stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        RenderTarget target = mc.getMainRenderTarget();
        // A stale copy is released before the validity checks, so it is freed even on frames that
        // are skipped; the next ensureTarget recreates it.
        if (scene != null && (sceneLevel != level || target == null || !matchesTarget(target))) {
            release();
        }
        // Skip while no world or player exists, or while the main target has no usable size,
        // framebuffer or depth texture.
        if (level == null
                || player == null
                || target == null
                || target.width <= 0
                || target.height <= 0
                || target.frameBufferId < 0
                || target.getDepthTextureId() < 0) {
            return;
        }

        ShaderInstance shader = OmniShaders.lanternSimulation();
        if (shader == null) {
            return;
        }
        // With the simulation inactive, only held lanterns are collected, and the pass is skipped
        // when none are in range.
        boolean simulation = LanternSimulation.isActive(player);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Vec3 camera = event.getCamera().getPosition();
        // A render distance below 32, for example 16, is raised to 32; 32 × √2 ≈ 45.25, plus the
        // light radius 10 gives about 55.25, so the squared cutoff passed on is about 3053.
        double maxSimulationSensor = Math.max(32.0D, mc.gameRenderer.getRenderDistance()) * Math.sqrt(2.0D);
        double sourceDistance = maxSimulationSensor + LIGHT_RADIUS;
        collectLights(level, player, camera, partialTick, simulation, sourceDistance * sourceDistance);
        if (!simulation && lightCount == 0) {
            return;
        }
        // The eye position is made camera-relative to match the light coordinates; the wireframe
        // is revealed only when the simulation is active and the eye lies outside every light's
        // radius.
        boolean revealWireframe = simulation && !isObserverLit(player.getEyePosition(partialTick).subtract(camera));

        // State is captured before any change; the inner finally clears the shader before
        // SavedState closes and restores everything.
        try (SavedState state = new SavedState()) {
            try {
                // Scissor, stencil and logic op are turned off and all color channels enabled so
                // the blit and the quad cover the whole target.
                RenderSystem.disableScissor();
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                RenderSystem.disableColorLogicOp();
                RenderSystem.colorMask(true, true, true, true);

                // The copy target must exist and match the main target before the blit reads into
                // it.
                ensureTarget(target, level);
                copyScene(target);

                // Depth test and depth writes are off so the quad at z = 0 covers every pixel
                // without altering depth; blending is off so the shader output replaces the scene
                // color.
                RenderSystem.viewport(0, 0, target.width, target.height);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                RenderSystem.setShader(() -> shader);
                draw(shader, event.getModelViewMatrix(), event.getProjectionMatrix(),
                        camera, simulation, revealWireframe);
            } finally {
                shader.clear();
            }
        }
    }

    private static void collectLights(
            Level level,
            Player localPlayer,
            Vec3 camera,
            float partialTick,
            boolean simulation,
            double maxDistanceSqr) {
        // Reset every frame; the arrays are refilled from scratch.
        lightCount = 0;
        if (simulation) {
            for (BlockPos position : SimulationLanternLights.positions(level)) {
                // Block center, relative to the camera.
                double x = position.getX() + 0.5D - camera.x;
                double y = position.getY() + 0.5D - camera.y;
                double z = position.getZ() + 0.5D - camera.z;
                double distanceSqr = x * x + y * y + z * z;
                // Lanterns beyond the cutoff or in unloaded chunks are skipped.
                if (distanceSqr > maxDistanceSqr || !level.isLoaded(position)) {
                    continue;
                }
                // Once 32 lights are held, a light no nearer than the farthest would be dropped by
                // addLight anyway; rejecting it here skips the block state lookup.
                if (lightCount == MAX_LIGHTS && distanceSqr >= LIGHT_DISTANCES[MAX_LIGHTS - 1]) {
                    continue;
                }
                BlockState state = level.getBlockState(position);
                if (state.getBlock() instanceof SimulationLanternBlock
                        && state.hasProperty(SimulationLanternBlock.LIT)
                        && state.getValue(SimulationLanternBlock.LIT)) {
                    addLight(x, y, z, distanceSqr);
                }
            }
        }
        // Held lanterns count whether or not the simulation is active; the local player is added
        // first, then each other player still present.
        addHeldLight(localPlayer, camera, partialTick, maxDistanceSqr);
        for (Player remotePlayer : level.players()) {
            if (remotePlayer != localPlayer && !remotePlayer.isRemoved()) {
                addHeldLight(remotePlayer, camera, partialTick, maxDistanceSqr);
            }
        }
    }

    private static void addHeldLight(Player player, Vec3 camera, float partialTick, double maxDistanceSqr) {
        if (!isLitLantern(player.getMainHandItem()) && !isLitLantern(player.getOffhandItem())) {
            return;
        }
        // The light sits one block above the player's interpolated feet position.
        Vec3 source = player.getPosition(partialTick).add(0.0D, 1.0D, 0.0D);
        double x = source.x - camera.x;
        double y = source.y - camera.y;
        double z = source.z - camera.z;
        double distanceSqr = x * x + y * y + z * z;
        if (distanceSqr <= maxDistanceSqr) {
            addLight(x, y, z, distanceSqr);
        }
    }

    private static boolean isLitLantern(ItemStack stack) {
        return !stack.isEmpty()
                && SimulationLanternContent.isLantern(stack)
                && SimulationLanternContent.isLit(stack);
    }

    /**
     * Insertion into the sorted arrays: i ends after every entry with distance ≤ the new one, so
     * ties keep arrival order. When the arrays are full and i is 32, the light is dropped.
     * Otherwise entries shift right one slot; when full, last is 31, so the farthest entry is
     * overwritten. Example: distances [4, 9, 25] and new 16 give i = 2, last = 3, 25 moves to slot
     * 3, 16 goes in slot 2, count becomes 4.
     */
    private static void addLight(double x, double y, double z, double distanceSqr) {
        int i = 0;
        while (i < lightCount && LIGHT_DISTANCES[i] <= distanceSqr) {
            i++;
        }
        if (i >= MAX_LIGHTS) {
            return;
        }
        int last = Math.min(lightCount, MAX_LIGHTS - 1);
        for (int j = last; j > i; j--) {
            LIGHT_DISTANCES[j] = LIGHT_DISTANCES[j - 1];
            System.arraycopy(LIGHT_POSITIONS, (j - 1) * 3, LIGHT_POSITIONS, j * 3, 3);
        }
        LIGHT_DISTANCES[i] = distanceSqr;
        LIGHT_POSITIONS[i * 3] = (float) x;
        LIGHT_POSITIONS[i * 3 + 1] = (float) y;
        LIGHT_POSITIONS[i * 3 + 2] = (float) z;
        lightCount = Math.min(lightCount + 1, MAX_LIGHTS);
    }

    /**
     * Takes a camera-relative point and tests it against each collected light within radius 10,
     * that is squared distance ≤ 100.
     */
    private static boolean isObserverLit(Vec3 observer) {
        float radiusSqr = LIGHT_RADIUS * LIGHT_RADIUS;
        for (int i = 0; i < lightCount; i++) {
            double x = observer.x - LIGHT_POSITIONS[i * 3];
            double y = observer.y - LIGHT_POSITIONS[i * 3 + 1];
            double z = observer.z - LIGHT_POSITIONS[i * 3 + 2];
            if (x * x + y * y + z * z <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any difference in width, height or stencil mode makes the copy unusable for the blit, which
     * uses identical rectangles.
     */
    private static boolean matchesTarget(RenderTarget target) {
        return scene.width == target.width
                && scene.height == target.height
                && scene.isStencilEnabled() == target.isStencilEnabled();
    }

    private static void ensureTarget(RenderTarget target, Level level) {
        if (scene == null) {
            // Created with depth; stencil is mirrored so matchesTarget holds, and nearest
            // filtering lets the shader read exact texels.
            scene = new TextureTarget(target.width, target.height, true, Minecraft.ON_OSX);
            sceneLevel = level;
            if (target.isStencilEnabled()) {
                scene.enableStencil();
            }
            scene.setFilterMode(GL11.GL_NEAREST);
        }
    }

    private static void copyScene(RenderTarget target) {
        // Color and depth are copied in one blit; GL allows only nearest filtering when depth is
        // included.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.frameBufferId);
        GlStateManager._glBlitFrameBuffer(
                0, 0, target.width, target.height,
                0, 0, scene.width, scene.height,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT,
                GL11.GL_NEAREST);
        // Rebinds the main target for drawing without resetting the viewport, so the quad writes
        // into the main target.
        target.bindWrite(false);
    }

    private static void draw(
            ShaderInstance shader,
            Matrix4f view,
            Matrix4f projection,
            Vec3 camera,
            boolean simulation,
            boolean revealWireframe) {
        Matrix4f inverseProjection = SingularityLensProjection.inverseProjection(projection);
        shader.setSampler("SceneColor", scene.getColorTextureId());
        shader.setSampler("SceneDepth", scene.getDepthTextureId());
        shader.safeGetUniform("SceneSize").set(scene.width, scene.height);
        shader.safeGetUniform("InverseProjection").set(inverseProjection);
        shader.safeGetUniform("InverseView").set(new Matrix4f(view).invert());
        shader.safeGetUniform("RayOrigin").set(SingularityLensProjection.viewOrigin(inverseProjection));
        // Fractional part of each camera coordinate, always in [0, 1): x = -3.25 gives floor -4
        // and 0.75.
        shader.safeGetUniform("CameraFrac").set(
                (float) (camera.x - Math.floor(camera.x)),
                (float) (camera.y - Math.floor(camera.y)),
                (float) (camera.z - Math.floor(camera.z)));
        // The full 96-float array is uploaded; LightCount tells the shader how many leading
        // entries are current.
        shader.safeGetUniform("LightPos").set(LIGHT_POSITIONS);
        shader.safeGetUniform("LightCount").set(lightCount);
        shader.safeGetUniform("LightRadius").set(LIGHT_RADIUS);
        shader.safeGetUniform("BoundaryWidth").set(BOUNDARY_WIDTH);
        // Flags are passed as floats, 1 for true and 0 for false.
        shader.safeGetUniform("SimulationEnabled").set(simulation ? 1.0F : 0.0F);
        shader.safeGetUniform("RevealWireframe").set(revealWireframe ? 1.0F : 0.0F);

        // One quad spanning clip space from -1 to 1 covers the whole viewport; only positions are
        // needed.
        BufferBuilder mesh = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION);
        mesh.addVertex(-1.0F, -1.0F, 0.0F);
        mesh.addVertex(1.0F, -1.0F, 0.0F);
        mesh.addVertex(1.0F, 1.0F, 0.0F);
        mesh.addVertex(-1.0F, 1.0F, 0.0F);
        BufferUploader.drawWithShader(mesh.buildOrThrow());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Frees the copy so it is not reused in the next session's level.
        release();
    }

    public static void release() {
        // GL objects may only be destroyed on the render thread.
        RenderSystem.assertOnRenderThreadOrInit();
        lightCount = 0;
        sceneLevel = null;
        if (scene != null) {
            try (SavedState ignored = new SavedState()) {
                RenderTarget oldScene = scene;
                // The field is cleared before destroying, so no reference to the old target
                // remains even if destroyBuffers throws.
                scene = null;
                oldScene.destroyBuffers();
            }
        }
    }

    /**
     * Captures the GL state this pass changes and restores it on close.
     */
    private static final class SavedState implements AutoCloseable {
        /**
         * Field initializers run in order before the constructor body, so activeTexture and
         * activeTextureBinding are read on the originally active unit before the constructor
         * switches units.
         */
        private final GlStateBackup flags = new GlStateBackup();
        private final ShaderInstance shader = RenderSystem.getShader();
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        private final int[] viewport = new int[4];
        private final float[] clearColor = new float[4];
        private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        private final int activeTexture = GlStateManager._getActiveTexture();
        private final int activeTextureBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        private final int colorBinding;
        private final int depthBinding;

        /**
         * Reads the textures bound on units 0 and 1, then returns to the original unit.
         */
        private SavedState() {
            RenderSystem.backupGlState(flags);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            colorBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE1);
            depthBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(activeTexture);
        }

        @Override
        public void close() {
            // Restores the shader and program first; BufferUploader's cached buffer is then
            // invalidated because the vertex array and buffer are rebound directly.
            RenderSystem.setShader(() -> shader);
            GlStateManager._glUseProgram(program);
            BufferUploader.invalidate();
            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            // Units 0 and 1 are restored, and the originally active unit is restored last so it
            // stays active with its own binding.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(colorBinding);
            GlStateManager._activeTexture(GL13.GL_TEXTURE1);
            GlStateManager._bindTexture(depthBinding);
            GlStateManager._activeTexture(activeTexture);
            GlStateManager._bindTexture(activeTextureBinding);
            RenderSystem.restoreGlState(flags);
            // Stencil test is restored from its own captured flag.
            if (stencil) {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            } else {
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GlStateManager._clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GlStateManager._clearDepth(clearDepth);
            // Framebuffer bindings are restored last, after viewport and clear values.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        }
    }
}
