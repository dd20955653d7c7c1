/*
 * Draws a fixed list of block states in 3D inside a JEI recipe and turns mouse input into view
 * changes. The constructor fits the view once, from the frame parts' bounding box; drawWidget
 * reads yaw, pitch and layers on every frame, and the mouse handlers only change those fields, so
 * input shows on the next draw.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.widgets.IRecipeWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * A structure drawn in 3D across the top of a recipe. Dragging turns it, scrolling down peels
 * layers off the top so the inside shows and scrolling up puts them back; a right click shows
 * every layer again.
 */
class InteractiveStructurePreviewWidget implements IRecipeWidget, IJeiGuiEventListener {
    /** One block of the structure, at its offset from the structure's origin. */
    record RenderPart(BlockPos pos, BlockState state) {
        /**
         * Used by drawWidget's layer test.
         */
        int y() {
            return pos.getY();
        }
    }

    private final List<RenderPart> parts;
    /**
     * The lowest layer's y; with height it bounds the layers that scrolling steps through.
     */
    private final int minY;
    private final int height;
    private final int previewHeight;
    private final Vec3 centre;
    private final float scale;
    /**
     * Starting angles in degrees; yaw turns about the vertical axis and pitch tilts about the
     * horizontal one.
     */
    private float yaw = 45F;
    private float pitch = 30F;
    /** How many layers, from minY up, are drawn. */
    private int layers;

    /**
     * parts are drawn; frame is what the view is fitted to: centred on its box, with the box's
     * diagonal as wide as the preview's shorter side. The layers run from minY over height.
     */
    InteractiveStructurePreviewWidget(List<RenderPart> parts, List<RenderPart> frame, int minY, int height, int previewHeight) {
        // Copied so later changes to the caller's list do not change what is drawn.
        this.parts = List.copyOf(parts);
        this.minY = minY;
        this.height = height;
        this.previewHeight = previewHeight;
        // Every layer is shown at first.
        this.layers = height;
        // Each frame part becomes its unit box and the boxes merge into one; an empty frame falls
        // back to the block at the origin, so the diagonal is never zero.
        AABB box = frame.stream().map(part -> new AABB(part.pos())).reduce(AABB::minmax).orElse(new AABB(BlockPos.ZERO));
        centre = box.getCenter();
        double diagonal = Math.sqrt(box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize() + box.getZsize() * box.getZsize());
        // The diagonal is the widest the box can look at any angle, so the fit holds however it is
        // turned. For a 3x3x3 frame the diagonal is about 5.196 and scale is min(248, 132) /
        // 5.196, about 25.4 pixels per block.
        scale = (float) (Math.min(StructureJeiLayout.WIDTH, previewHeight) / diagonal);
    }

    @Override
    public ScreenPosition getPosition() {
        // The widget covers the recipe from its top-left corner.
        return new ScreenPosition(0, 0);
    }

    @Override
    public ScreenRectangle getArea() {
        return new ScreenRectangle(0, 0, StructureJeiLayout.WIDTH, previewHeight);
    }

    @Override
    public void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
        PoseStack poses = graphics.pose();
        poses.pushPose();
        // Model space points up and the screen down, hence the negative y scale.
        poses.translate(StructureJeiLayout.WIDTH / 2F, previewHeight / 2F, 100F);
        poses.scale(scale, -scale, scale);
        poses.mulPose(Axis.XP.rotationDegrees(pitch));
        poses.mulPose(Axis.YP.rotationDegrees(yaw));
        poses.translate(-centre.x, -centre.y, -centre.z);
        var blocks = Minecraft.getInstance().getBlockRenderer();
        for (RenderPart part : parts) {
            // Only layers below minY + layers are drawn; with minY 0 and layers 3, blocks at y 0,
            // 1 and 2 show and y 3 is skipped.
            if (part.y() >= minY + layers) continue;
            poses.pushPose();
            poses.translate(part.pos().getX(), part.pos().getY(), part.pos().getZ());
            // Full brightness and no overlay, so the blocks do not depend on level lighting.
            blocks.renderSingleBlock(part.state(), poses, graphics.bufferSource(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            poses.popPose();
        }
        // Draws the buffered blocks now, while the pose is still pushed.
        graphics.flush();
        poses.popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Other buttons return false so JEI can handle them.
        if (button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return false;
        layers = height;
        return true;
    }

    /** Horizontal moves turn the structure about its vertical axis; vertical ones tilt it, up to straight above or below. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        // Yaw is left unbounded, one degree per pixel dragged.
        yaw += (float) dragX;
        pitch = Math.clamp(pitch + (float) dragY, -90F, 90F);
        return true;
    }

    /** One notch down hides the top layer shown, down to the bottom layer alone. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Purely horizontal scrolls are not taken.
        if (scrollY == 0) return false;
        // Each notch moves one layer whatever the scroll size; with height 5, layers goes 5 to 4
        // on a down notch and stays at 1 or 5 at the ends.
        layers = Math.clamp(layers + (scrollY > 0 ? 1 : -1), 1, height);
        return true;
    }
}
