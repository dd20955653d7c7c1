// Stand-in for Minecraft's ScreenRectangle: an area of the screen, in GUI pixels.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(ScreenPosition position, int width, int height) {
    public ScreenRectangle(int x, int y, int width, int height) {
        this(new ScreenPosition(x, y), width, height);
    }

    public boolean containsPoint(int x, int y) {
        return x >= position.x() && x < position.x() + width && y >= position.y() && y < position.y() + height;
    }
}
