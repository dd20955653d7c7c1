// Stand-in for NeoForge's OnDatapackSyncEvent: datapack contents are being sent to one joining player, or to all (player null).
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    @Nullable
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Returns a List here, while NeoForge returns a Stream of the same players.
     */
    public List<ServerPlayer> getRelevantPlayers() {
        return player == null ? playerList.getPlayers() : List.of(player);
    }
}
