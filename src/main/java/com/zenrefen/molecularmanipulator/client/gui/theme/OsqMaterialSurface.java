/*
 * Draws sprite entries that have a material: the material sprite fills the padded rectangle, and
 * for every material except "card" a glass reflection is laid over its inner area.
 * OsqLayout.drawSprite calls draw with the pose already translated to the padded top-left, so all
 * coordinates here are local to the entry. Entries with a joinedTab are drawn as a body and a tab
 * header through joined instead.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.resources.ResourceLocation;

/** Draws OSQ material surfaces together with their reflection layer. */
final class OsqMaterialSurface {
    private static final int CARD_BORDER = 4;
    private static final int CARD_PAD = 3;
    private static final ResourceLocation REFLECTION = ResourceLocation.fromNamespaceAndPath(
            "molecularmanipulator", "osq_light/common/glass_reflection");

    private OsqMaterialSurface() {}

    static void draw(GuiGraphics graphics, OsqLayout.Entry entry, ResourceLocation sprite,
            int width, int height) {
        if (entry.joinedTab != null) {
            joined(graphics, entry, sprite, width, height);
            return;
        }
        OsqSpriteRenderer.drawMaterial(graphics, sprite, width, height);
        // Window materials are inset 2 on each side, and other materials pad + 1. Both are
        // replaced by the sprite's nine-slice borders when its metadata declares nine-slice
        // scaling.
        int left = "window".equals(entry.material) ? 2 : entry.pad[0] + 1;
        int top = "window".equals(entry.material) ? 2 : entry.pad[1] + 1;
        int right = "window".equals(entry.material) ? 2 : entry.pad[2] + 1;
        int bottom = "window".equals(entry.material) ? 2 : entry.pad[3] + 1;
        GuiSpriteManager sprites = Minecraft.getInstance().getGuiSprites();
        if (sprites.getSpriteScaling(sprites.getSprite(sprite)) instanceof GuiSpriteScaling.NineSlice nineSlice) {
            left = nineSlice.border().left();
            top = nineSlice.border().top();
            right = nineSlice.border().right();
            bottom = nineSlice.border().bottom();
        }
        // The reflection covers the inset interior; for example, width 100 with a right inset of 4
        // ends at 96.
        reflect(graphics, entry, left, top, width - right, height - bottom);
    }

    /** Draws a body panel joined seamlessly to its tab header. */
    private static void joined(GuiGraphics graphics, OsqLayout.Entry entry, ResourceLocation sprite,
            int width, int height) {
        OsqLayout.Entry tab = entry.joinedTab;
        // The header starts CARD_PAD before the tab in entry-local coordinates; tab.x 20 and
        // entry.x 10 give headerX 7. The body starts CARD_PAD above the tab's bottom edge, and the
        // header height reaches CARD_BORDER * 2 beyond bodyY - headerY, so the two shapes overlap.
        float headerX = tab.x - CARD_PAD - entry.x;
        float headerY = tab.y - CARD_PAD - entry.y;
        int headerWidth = Math.round(tab.w) + CARD_PAD * 2;
        float bodyY = tab.y + tab.h - CARD_PAD - entry.y;
        int bodyHeight = Math.round(height - bodyY);
        int headerHeight = Math.round(bodyY - headerY) + CARD_BORDER * 2;
        OsqSpriteRenderer.drawMaterialRegion(graphics, sprite, 0, bodyY, width, bodyHeight,
                0, CARD_BORDER, width, bodyHeight);
        // The body's top edge strip is drawn only where the header leaves room, to the left when
        // headerX > 0 and to the right when the header ends before width.
        if (headerX > 0) OsqSpriteRenderer.drawMaterialRegion(graphics, sprite, 0, bodyY, width, bodyHeight,
                0, 0, headerX + CARD_BORDER, CARD_BORDER);
        if (headerX + headerWidth < width) OsqSpriteRenderer.drawMaterialRegion(graphics, sprite, 0, bodyY, width, bodyHeight,
                headerX + headerWidth - CARD_BORDER, 0, width, CARD_BORDER);
        OsqSpriteRenderer.drawMaterialRegion(graphics, sprite, headerX, headerY, headerWidth, headerHeight,
                0, 0, headerWidth, bodyY + CARD_BORDER - headerY);
        reflect(graphics, entry, CARD_BORDER, bodyY + CARD_BORDER, width - CARD_BORDER,
                height - CARD_BORDER);
        reflect(graphics, entry, headerX + CARD_BORDER, headerY + CARD_BORDER, headerX + headerWidth - CARD_BORDER,
                bodyY + CARD_BORDER);
    }

    private static void reflect(GuiGraphics graphics, OsqLayout.Entry entry, float left, float top,
            float right, float bottom) {
        // Card materials get no reflection.
        if ("card".equals(entry.material)) return;
        int x = Math.round(left), y = Math.round(top);
        int width = Math.round(right) - x, height = Math.round(bottom) - y;
        // Rectangles that round to zero or negative size are skipped.
        if (width <= 0 || height <= 0) return;
        // The origin is the entry's layout-relative padded top-left, which matches the translation
        // applied in drawSprite; adding left and top gives the layout position of the reflection
        // area. Feature materials draw the reflection at 0.6 opacity.
        float originX = (entry.drawX == null ? entry.x : entry.drawX) - entry.pad[0];
        float originY = (entry.drawY == null ? entry.y : entry.drawY) - entry.pad[1];
        OsqReflectionLayer.draw(graphics, REFLECTION, x, y, width, height,
                Math.round(originX + left), Math.round(originY + top),
                "feature".equals(entry.material) ? 0.6f : 1f);
    }
}
