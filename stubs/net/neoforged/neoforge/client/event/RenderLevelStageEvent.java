// Stand-in for NeoForge's RenderLevelStageEvent: posted on the game bus at each stage of drawing the level, with the frame's matrices, camera and frustum; the stand-in draws no frames.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;
    private final com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();

    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, DeltaTracker partialTick,
            Camera camera, Frustum frustum) {
        this.stage = stage;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    /** The pose of the stage's drawing, camera-relative. */
    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() {
        // A fresh, empty pose stack owned by this event; NeoForge hands over the pose stack the
        // level renderer draws with.
        return poseStack;
    }

    /**
     * This stub has only four stages, as an enum; NeoForge's stages are a class with more entries.
     */
    public enum Stage {
        AFTER_SKY,
        AFTER_LEVEL,
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_PARTICLES
    }
}
