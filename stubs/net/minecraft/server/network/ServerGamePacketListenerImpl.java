// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; it ticks the player and keeps the packets sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only ticks the player, where Minecraft also handles keep-alives and movement checks.
     */
    public void tick() {
        player.doTick();
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** The vanilla packets sent to this player, oldest first. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
