// Stand-in for Minecraft's MinecraftServer: the levels of the game's and the data packs' dimensions, players, world folder and tick loop of one server.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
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
    private final PrimaryData worldData = new PrimaryData();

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
        // Levels and data are set up in the constructor here; Minecraft makes its levels later,
        // when the server starts, not on construction.
        createLevels(seed);
        loadData();
    }

    /** A data reload (/reload): the recipes are read again, with the packs now in the world's folder, then sent to every player. */
    public void reloadResources() {
        // Runs at once and takes no pack list, where Minecraft's reloadResources takes the
        // selected pack ids and returns a future that finishes later.
        loadData();
        playerList.reloadResources();
    }

    /** Reads the data packs' recipes; their tags are then bound, which NeoForge's TagsUpdatedEvent tells. */
    private void loadData() {
        recipeManager.loadDataPacks(dataPackFiles("recipe"));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.TagsUpdatedEvent(registryAccess, false, false));
    }

    /**
     * The game's dimensions, then one for each dimension JSON of the data packs (data/NAMESPACE/dimension/PATH.json); the
     * overworld keeps the world's time, the others read it through derived level data.
     */
    private void createLevels(long seed) {
        java.util.List<ResourceKey<Level>> dimensions = new java.util.ArrayList<>(java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END));
        for (Map.Entry<ResourceLocation, Path> file : dataPackFiles("dimension")) {
            dimensions.add(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, file.getKey()));
        }
        for (ResourceKey<Level> dimension : dimensions) {
            boolean overworld = dimension.equals(Level.OVERWORLD);
            ServerLevelData data = overworld ? worldData : new net.minecraft.world.level.storage.DerivedLevelData(worldData, worldData);
            levels.putIfAbsent(dimension, new ServerLevel(this, Runnable::run, null, data, dimension, null, null, false, seed, java.util.List.of(), overworld, null));
        }
    }

    /**
     * Each data/NAMESPACE/FOLDER/PATH.json in the class path's folders, then in each pack folder of the world's datapacks/,
     * by NAMESPACE:PATH: the files of one kind that the data packs ship, in pack order (a later pack's file overrides an
     * earlier one's), then by namespace and path.
     */
    private java.util.List<Map.Entry<ResourceLocation, Path>> dataPackFiles(String folder) {
        java.util.List<Map.Entry<ResourceLocation, Path>> found = new java.util.ArrayList<>();
        try {
            java.util.List<Path> roots = new java.util.ArrayList<>();
            for (java.net.URL url : java.util.Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if ("file".equals(url.getProtocol())) roots.add(Path.of(url.toURI()));
            }
            Path packs = getWorldPath(LevelResource.DATAPACK_DIR);
            if (Files.isDirectory(packs)) {
                try (java.util.stream.Stream<Path> folders = Files.list(packs)) {
                    for (Path pack : folders.sorted().toList()) if (Files.isDirectory(pack.resolve("data"))) roots.add(pack.resolve("data"));
                }
            }
            for (Path root : roots) {
                try (java.util.stream.Stream<Path> namespaces = Files.list(root)) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        Path kind = namespace.resolve(folder);
                        if (!Files.isDirectory(kind)) continue;
                        try (java.util.stream.Stream<Path> files = Files.walk(kind)) {
                            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                                String path = kind.relativize(file).toString().replace('\\', '/');
                                found.add(Map.entry(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(),
                                        path.substring(0, path.length() - ".json".length())), file));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** The world's saved settings and the overworld's time, which the other levels read through. */
    private static final class PrimaryData implements net.minecraft.world.level.storage.WorldData, ServerLevelData {
        private long gameTime;
        private long dayTime;

        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public void setGameTime(long time) {
            gameTime = time;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        @Override
        public void setDayTime(long time) {
            dayTime = time;
        }

        @Override
        public boolean isRaining() {
            // Weather is always off here; Minecraft's level data stores rain and thunder and their
            // timers.
            return false;
        }

        @Override
        public boolean isThundering() {
            return false;
        }

        @Override
        public net.minecraft.core.BlockPos getSpawnPos() {
            // Fixed at 0, 64, 0 with angle 0 here, where Minecraft's level data stores the world's
            // own spawn.
            return new net.minecraft.core.BlockPos(0, 64, 0);
        }

        @Override
        public float getSpawnAngle() {
            return 0F;
        }
    }

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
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

    /**
     * Always true, so callers never hand work to another thread; Minecraft compares the current
     * thread with the server's own.
     */
    public boolean isSameThread() {
        return true;
    }

    public void execute(Runnable task) {
        // Runs the task at once on the caller's thread; Minecraft queues it for the server thread
        // when called from elsewhere.
        task.run();
    }

    /** One server tick: NeoForge's pre and post tick events around each level's tick. */
    public void tickServer() {
        // Takes no time budget and passes one that is always true; Minecraft's tickServer takes it
        // as a parameter and also autosaves on a timer.
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickChildren(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Each level's tick between NeoForge's level tick events, then each player's connection, which ticks the player. */
    protected void tickChildren(java.util.function.BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels.values()) {
            net.neoforged.neoforge.event.EventHooks.fireLevelTickPre(level, hasTimeLeft);
            level.tick(hasTimeLeft);
            net.neoforged.neoforge.event.EventHooks.fireLevelTickPost(level, hasTimeLeft);
        }
        for (net.minecraft.server.level.ServerPlayer player : playerList.getPlayers()) player.connection.tick();
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        // The three flags are ignored and the result is always true; Minecraft passes them to its
        // chunk saving and returns whether that succeeded.
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
        return true;
    }
}
