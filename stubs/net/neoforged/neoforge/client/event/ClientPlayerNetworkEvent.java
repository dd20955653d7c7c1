// Stand-in for NeoForge's ClientPlayerNetworkEvent: posted on the game bus when the client's player joins or leaves a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /**
     * This stub has only logging out and carries no player, game mode or connection, all of which
     * NeoForge's event gives.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
