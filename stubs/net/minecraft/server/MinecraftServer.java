// Stand-in for Minecraft's MinecraftServer: the levels, players, world folder and tick loop of one server.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final boolean dedicated;
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private int tickCount;
    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData() {
    };

    public MinecraftServer(Path worldDir, RegistryAccess.Frozen registryAccess, long seed, boolean dedicated) {
        this.worldDir = worldDir;
        this.registryAccess = registryAccess;
        this.dedicated = dedicated;
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.playerList = new PlayerList(this);
        createLevels(seed);
        recipeManager.loadDataPacks(MinecraftServer.class.getClassLoader());
    }

    /** A data reload (/reload): the recipes are read again, then sent to every player. */
    public void reloadResources() {
        recipeManager.loadDataPacks(MinecraftServer.class.getClassLoader());
        playerList.reloadResources();
    }

    private void createLevels(long seed) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Runnable::run, null, null, Level.OVERWORLD, null, null, false, seed,
                java.util.List.of(), true, null));
    }

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
    }

    /** Adds another dimension, as the server does for each level stem of the world. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, overworld().getSeed()));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    /** The commands players can run; filled by RegisterCommandsEvent. */
    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return worldDir.getParent();
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSameThread() {
        return true;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** One server tick: NeoForge's pre and post tick events around each level's tick. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickChildren(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Each level's tick between NeoForge's level tick events. */
    protected void tickChildren(java.util.function.BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels.values()) {
            net.neoforged.neoforge.event.EventHooks.fireLevelTickPre(level, hasTimeLeft);
            level.tick(hasTimeLeft);
            net.neoforged.neoforge.event.EventHooks.fireLevelTickPost(level, hasTimeLeft);
        }
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
        return true;
    }
}
