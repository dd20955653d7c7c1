// Stand-in for AE2's IPlayerRegistry: the numeric id AE2 gives a player, and the player connected under one.
package appeng.api.features;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IPlayerRegistry {
    /** Ids are handed out in the order players are first seen, from 0. */
    List<UUID> IDS = new CopyOnWriteArrayList<>();

    /**
     * Ids here live in an in-memory list shared by the whole JVM, unlike AE2, which saves its
     * player id mapping with the world.
     */
    static int getPlayerId(Player player) {
        synchronized (IDS) {
            if (!IDS.contains(player.getUUID())) IDS.add(player.getUUID());
            return IDS.indexOf(player.getUUID());
        }
    }

    @Nullable
    static ServerPlayer getConnected(MinecraftServer server, int playerId) {
        return playerId >= 0 && playerId < IDS.size() ? server.getPlayerList().getPlayer(IDS.get(playerId)) : null;
    }
}
