/*
 * Client-side full-screen overlay for warp transitions: begin stores the phase from a payload and
 * the wall-clock start, and each GUI render derives an age from them to tint the screen. Phase 3
 * shows a faintly pulsing tint with a preparing message, while other phases fill with a dark color
 * at WarpAnimation's opacity.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.network.WarpScreenPayload;
import com.zenrefen.molecularmanipulator.world.WarpAnimation;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class WarpTransitionOverlay {
    private static int phase;
    private static long startedAt;

    private WarpTransitionOverlay() {
    }

    public static void begin(WarpScreenPayload payload) {
        phase = payload.phase();
        startedAt = Util.getMillis();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (phase == 0 || mc.level == null || mc.player == null) return;
        // Elapsed time in ticks (50 ms each)
        float age = Math.max(0, (Util.getMillis() - startedAt) / 50F);
        GuiGraphics graphics = event.getGuiGraphics();
        if (phase == 3) {
            // Alpha swings between 14 and 20 out of 255, a barely visible tint.
            int alpha = 14 + Math.round(6 * (0.5F + 0.5F * (float) Math.sin(age * 0.15F)));
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | 0x15221d);
            graphics.drawCenteredString(mc.font,
                    Component.translatable("message.molecularmanipulator.end_warp.preparing"),
                    graphics.guiWidth() / 2, graphics.guiHeight() / 2 + 28, 0xffe9d5a0);
            return;
        }
        float opacity = WarpAnimation.screenOpacity(phase, age);
        // Only phase 2 clears itself once its fade reaches zero; other phases stay set until a new
        // payload or logout.
        if (phase == 2 && opacity == 0) {
            phase = 0;
        }
        if (opacity <= 0) return;
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                (Math.round(255 * opacity) << 24) | 0x030408);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The static phase outlives the connection, so it is cleared here to keep a stale overlay
        // from drawing in the next world.
        phase = 0;
    }
}
