// Stand-in for Mojang's InputConstants: the kinds of input a key binding can use.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
