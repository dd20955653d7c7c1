/*
 * Draws a shared glass-reflection sprite over a screen area at a given opacity. It hands the
 * sprite's pixel size and the area's layout origin to OsqSpriteRenderer.drawReflection, so each
 * area samples its own part of the sprite. The opacity is applied through the global shader colour
 * and reset afterwards.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * The glass reflection over a surface. The reflection sprite spans its own pixel size from the
 * layout's origin, and each surface shows the part under its layout position, so neighbouring
 * surfaces continue one reflection.
 */
final class OsqReflectionLayer {
    private OsqReflectionLayer() {}

    /**
     * Draws the reflection into x, y, width, height on screen. originX and originY are that area's
     * position in the layout. Nothing is drawn at opacity 0 or below.
     */
    static void draw(GuiGraphics graphics, ResourceLocation sprite, int x, int y, int width, int height,
            int originX, int originY, float opacity) {
        if (opacity <= 0 || width <= 0 || height <= 0) return;
        TextureAtlasSprite reflection = Minecraft.getInstance().getGuiSprites().getSprite(sprite);
        // Opacity above 1 is capped, and the alpha tints everything drawn until the reset below.
        RenderSystem.setShaderColor(1F, 1F, 1F, Math.min(1F, opacity));
        try {
            OsqSpriteRenderer.drawReflection(graphics, sprite, reflection.contents().width(),
                    reflection.contents().height(), originX, originY, x, y, width, height);
        } finally {
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }
}
