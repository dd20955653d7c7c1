// Stand-in for Minecraft's NarratedElementType: the kind of a line the screen reader speaks.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    HINT,
    USAGE
}
