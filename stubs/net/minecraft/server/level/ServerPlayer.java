// Stand-in for Minecraft's ServerPlayer: a player on the server, with its level, game mode and teleport.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private boolean spectator;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0F, profile);
        this.server = server;
        this.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(server, this);
    }

    /** The player's tick as its connection runs it. */
    public void doTick() {
        tick();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** Sets the operator level this player has, as the ops list would. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean hasPermissions(int level) {
        // Compared with the level set on this player here, where Minecraft asks the server's ops
        // list.
        return permissionLevel >= level;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        // The relative flags are ignored and this always returns true, where Minecraft treats
        // flagged coordinates as offsets.
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (from != level) {
            setLevel(level);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        // The open menu sends its changes each tick, and closes once it is no longer valid.
        if (containerMenu != null) {
            if (containerMenu.stillValid(this)) containerMenu.broadcastChanges();
            else closeContainer();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }
}
