// Stand-in for Minecraft's Screen: a screen the client shows over the game.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    public boolean isPauseScreen() {
        return true;
    }
}
