// Stand-in for Minecraft's ComponentContents: the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
    /**
     * The game's interface has no such method.
     */
    String text();
}
