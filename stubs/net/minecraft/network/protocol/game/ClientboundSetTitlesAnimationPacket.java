// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: the fade-in, stay and fade-out ticks of titles.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Typed Packet<Object> here; Minecraft's is Packet<ClientGamePacketListener>.
 */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<Object> {
}
