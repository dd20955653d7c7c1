// Stand-in for NeoForge's RenderGuiEvent: posted on the game bus around drawing the in-game GUI.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(GuiGraphics guiGraphics) {
        this.guiGraphics = guiGraphics;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public net.minecraft.client.DeltaTracker getPartialTick() {
        // Reads the game's timer when called; NeoForge returns the tracker the event was posted
        // with.
        return net.minecraft.client.Minecraft.getInstance().getTimer();
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics guiGraphics) {
            super(guiGraphics);
        }
    }
}
