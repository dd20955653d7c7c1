// Stand-in for Minecraft's ClientGamePacketListener: the client's handler of game packets.
package net.minecraft.network.protocol.game;

/**
 * Empty here; Minecraft's declares a handler for each clientbound game packet.
 */
public interface ClientGamePacketListener {
}
