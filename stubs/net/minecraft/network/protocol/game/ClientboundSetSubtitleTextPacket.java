// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: shows a subtitle on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Typed Packet<Object> here; Minecraft's is Packet<ClientGamePacketListener>.
 */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {
}
