/*
 * draw hands the key to AE2's key rendering, then drawAmount formats the amount with
 * DisplayNumbers.compact and prints it over the icon.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.GenericStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws an AE2 stack in a 16 by 16 slot: its key's icon, with its amount in the corner. */
public final class AEStackIcon {
    private AEStackIcon() {
    }

    public static void draw(GuiGraphics graphics, GenericStack stack, int x, int y) {
        AEKeyRendering.drawInGui(Minecraft.getInstance(), graphics, x, y, stack.what());
        drawAmount(graphics, stack.amount(), x, y);
    }

    /** The amount in compact form, right-aligned on the slot's bottom line, where item counts go. */
    public static void drawAmount(GuiGraphics graphics, long amount, int x, int y) {
        Font font = Minecraft.getInstance().font;
        String text = DisplayNumbers.compact(amount);
        graphics.pose().pushPose();
        // The text is moved forward in depth so it draws over the icon; pushPose and popPose keep
        // that shift to this one string.
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        // The right edge sits at x + 17, so a string 10 px wide starts at x + 7.
        graphics.drawString(font, text, x + 17 - font.width(text), y + 9, 0xFFFFFF, true);
        graphics.pose().popPose();
    }
}
