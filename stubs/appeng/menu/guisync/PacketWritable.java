// Stand-in for AE2's PacketWritable: a menu value that writes itself to a packet and is read back by a constructor taking the buffer.
package appeng.menu.guisync;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface PacketWritable {
    void writeToPacket(RegistryFriendlyByteBuf buffer);
}
