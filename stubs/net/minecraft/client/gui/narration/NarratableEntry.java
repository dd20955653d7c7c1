// Stand-in for Minecraft's NarratableEntry: an element of a screen the screen reader can speak.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    NarrationPriority narrationPriority();

    void updateNarration(NarrationElementOutput output);

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
