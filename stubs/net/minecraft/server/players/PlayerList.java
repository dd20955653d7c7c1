// Stand-in for Minecraft's PlayerList: the players on the server, their login and their saved player data.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Joins a player: its saved data is read back if any, then NeoForge's login event is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = playerFile(player.getUUID());
        if (Files.exists(file)) {
            try {
                load(player, NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Only added to this list here; Minecraft also adds the player to its level, sends it the
        // world and announces the join.
        players.add(player);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
    }

    private Path playerFile(UUID id) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    private static void load(ServerPlayer player, CompoundTag tag) {
        player.load(tag);
        player.getInventory().load(tag.getList("Inventory", CompoundTag.TAG_COMPOUND));
        player.getInventory().selected = tag.getInt("SelectedItemSlot");
    }

    protected void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        tag.put("Inventory", player.getInventory().save(new ListTag()));
        tag.putInt("SelectedItemSlot", player.getInventory().selected);
        Path file = playerFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), player.getUUID() + "-", ".dat");
            NbtIo.writeCompressed(tag, temp);
            // Replaced in one move, without the backup of the old file that Minecraft keeps.
            Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.displayClientMessage(message, overlay);
    }

    public boolean isOp(com.mojang.authlib.GameProfile profile) {
        // Only an online player can count here; Minecraft checks the ops list, which covers
        // offline profiles too.
        ServerPlayer player = getPlayer(profile.getId());
        return player != null && player.hasPermissions(2);
    }

    /**
     * After a datapack reload: the new contents go to every player (NeoForge's sync event with no player), and the
     * recipes to the client, whose levels take them and tell of it with NeoForge's RecipesUpdatedEvent.
     */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, null));
        net.minecraft.client.multiplayer.ClientLevel level = net.neoforged.fml.loading.FMLEnvironment.dist.isClient()
                ? net.minecraft.client.Minecraft.getInstance().level : null;
        if (level == null) return;
        // Copied straight into the client's manager here, where Minecraft sends the recipes to
        // each player in a packet.
        level.getRecipeManager().replaceRecipes(server.getRecipeManager().getRecipes());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RecipesUpdatedEvent(level.getRecipeManager()));
    }
}
