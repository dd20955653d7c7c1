/*
 * Shared placement for the structure package categories, all measured from the preview's 132-pixel
 * height. The categories place slots with setRecipe and draw the label with drawMaterials, both
 * using the same offsets, so the label sits just above the slot rows.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The layout the structure package categories share: the structure preview across the top, then
 * the package label, the materials in rows of twelve slots and the package at the right.
 */
final class StructureJeiLayout {
    /** The categories' width; the preview spans it. */
    static final int WIDTH = 248;
    /**
     * The label sits at y 136 and the slot rows start at y 146.
     */
    private static final int PREVIEW_HEIGHT = 132;
    private static final int SLOT = 18;
    private static final int COLUMNS = 12;
    private static final int ROWS = 2;
    private static final int LABEL_Y = PREVIEW_HEIGHT + 4;
    private static final int SLOTS_Y = PREVIEW_HEIGHT + 14;

    private StructureJeiLayout() {
    }

    static int previewHeight() {
        return PREVIEW_HEIGHT;
    }

    /** Room for two rows of materials: 24 kinds of block, more than any orderable structure needs. */
    static int height() {
        // 146 + 2 * 18 = 182 pixels.
        return SLOTS_Y + ROWS * SLOT;
    }

    /** Material i sits in row i / 12, column i % 12; the package is the output beside the first row. */
    static void setRecipe(IRecipeLayoutBuilder builder, List<ItemStack> materials, ItemStack output) {
        for (int i = 0; i < materials.size(); i++) {
            // The extra 1 pixel puts each item inside its slot background; material 13 lands at x
            // 1 + 1 * 18 = 19, y 147 + 18 = 165.
            builder.addInputSlot(1 + i % COLUMNS * SLOT, SLOTS_Y + 1 + i / COLUMNS * SLOT)
                    .setStandardSlotBackground().addItemStack(materials.get(i));
        }
        // x = 248 - 18 + 1 = 231, the last column of the first row.
        builder.addOutputSlot(WIDTH - SLOT + 1, SLOTS_Y + 1).setStandardSlotBackground().addItemStack(output);
    }

    static void drawMaterials(GuiGraphics graphics, Component label) {
        // Drawn in dark grey with no shadow, at the left edge.
        graphics.drawString(Minecraft.getInstance().font, label, 0, LABEL_Y, 0xFF404040, false);
    }
}
