/*
 * Tells AE2 how to show a star-signal key. drawInGui animates the icon through
 * StarSignalAnimation, timed by world ticks when a level is loaded. drawOnBlockFace draws nothing.
 * The display name comes straight from the key.
 */
package com.zenrefen.molecularmanipulator.client.render;

import appeng.api.client.AEKeyRenderHandler;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.ae2.StarSignalKey;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class StarSignalRenderer implements AEKeyRenderHandler<StarSignalKey> {
    private static final ResourceLocation TEXTURE = MolecularManipulator.id(
            "textures/gui/key/star_signal_flow.png");

    @Override
    public void drawInGui(Minecraft minecraft, GuiGraphics graphics, int x, int y, StarSignalKey what) {
        // Without a level, wall-clock milliseconds divided by 50 stand in for ticks, so the icon
        // still animates in menus.
        double ticks = minecraft.level != null
                ? minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(true)
                : Util.getMillis() / 50.0;
        int frame = StarSignalAnimation.frameAt(ticks);
        // Copies the 16×16 frame at v = frame·16 from the 16×1024 texture.
        graphics.blit(TEXTURE, x, y, 0, frame * StarSignalAnimation.FRAME_SIZE, StarSignalAnimation.FRAME_SIZE,
                StarSignalAnimation.FRAME_SIZE, StarSignalAnimation.FRAME_SIZE,
                StarSignalAnimation.TEXTURE_HEIGHT);
    }

    /**
     * Nothing is drawn when the key appears on a block face.
     */
    @Override
    public void drawOnBlockFace(PoseStack poseStack, MultiBufferSource buffers, StarSignalKey what,
                                float scale, int combinedLight, Level level) {
    }

    @Override
    public Component getDisplayName(StarSignalKey what) {
        return what.getDisplayName();
    }
}
