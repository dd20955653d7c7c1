// Stand-in for Minecraft's RandomSequences: the world's named random sequences; handed on, unread here.
package net.minecraft.world;

public class RandomSequences {
}
