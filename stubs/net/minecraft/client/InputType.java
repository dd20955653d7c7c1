// Stand-in for Minecraft's InputType: how the player last moved through a screen, by mouse or by keyboard.
package net.minecraft.client;

public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD;

    public boolean isKeyboard() {
        return this == KEYBOARD;
    }
}
