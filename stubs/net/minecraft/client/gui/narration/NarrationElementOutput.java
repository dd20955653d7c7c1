// Stand-in for Minecraft's NarrationElementOutput: collects what the screen reader speaks for an element; the stand-in has no screen reader.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    /** The output of an element inside this one. */
    NarrationElementOutput nest();
}
