/*
 * Maps a player to an owning UUID: without FTB Teams it is the player's own UUID, and with it
 * loaded it is the FTB team id read through reflected API methods. The methods are looked up once,
 * on first use. Failures while resolving or calling them are logged at most once a minute and
 * yield null.
 */
package com.zenrefen.molecularmanipulator.integration;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The team that owns what a player binds. With FTB Teams loaded this is the player's FTB team,
 * reached by reflection; without it every player is a team of one, named by the player's id.
 */
public final class FtbTeamOwnership {
    private FtbTeamOwnership() {
    }

    public static @Nullable UUID forPlayer(ServerPlayer player) {
        return player == null ? null : forPlayerId(player.getUUID());
    }

    /** Null when FTB Teams is loaded but has no team for the player yet, or cannot be read. */
    public static @Nullable UUID forPlayerId(UUID playerId) {
        if (playerId == null) return null;
        ModList mods = ModList.get();
        // If the mod list is not available yet, players count as their own teams.
        if (mods == null || !mods.isLoaded("ftbteams")) return playerId;
        try {
            return Api.INSTANCE.teamOf(playerId);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            RateLimitedLog.warn("Could not read the FTB team of player {}", playerId, failure);
            return null;
        }
    }

    private record Api(Method api, Method managerLoaded, Method manager, Method teamForPlayer, Method teamId) {
        private static final Api INSTANCE = discover();

        private static Api discover() {
            try {
                Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
                Class<?> apiInstance = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI$API");
                Class<?> manager = Class.forName("dev.ftb.mods.ftbteams.api.TeamManager");
                Class<?> team = Class.forName("dev.ftb.mods.ftbteams.api.Team");
                return new Api(apiClass.getMethod("api"), apiInstance.getMethod("isManagerLoaded"),
                        apiInstance.getMethod("getManager"), manager.getMethod("getTeamForPlayerID", UUID.class),
                        team.getMethod("getId"));
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("FTB Teams API not found", failure);
            }
        }

        @Nullable UUID teamOf(UUID playerId) throws ReflectiveOperationException {
            Object api = this.api.invoke(null);
            // A team manager that has not loaded yet gives null instead of a failure.
            if (!(Boolean) managerLoaded.invoke(api)) return null;
            Optional<?> team = (Optional<?>) teamForPlayer.invoke(manager.invoke(api), playerId);
            // getTeamForPlayerID returns an Optional; an empty one means the player has no team
            // yet.
            return team.isPresent() ? (UUID) teamId.invoke(team.get()) : null;
        }
    }
}
