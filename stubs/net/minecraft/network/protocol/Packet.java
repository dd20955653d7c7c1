// Stand-in for Minecraft's Packet: a vanilla packet for the listener on the other side.
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet declares type() and handle(listener).
 */
public interface Packet<T> {
}
