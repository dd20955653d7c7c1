// Stand-in for Minecraft's ServerLevel: a level owned by the server, with its saved data and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);
    private boolean tickTime;

    /** The level as the server creates it from a dimension; the stand-in keeps its level data, seed and folder. */
    public ServerLevel(MinecraftServer server, java.util.concurrent.Executor executor,
            net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storage,
            net.minecraft.world.level.storage.ServerLevelData levelData, ResourceKey<Level> dimension,
            net.minecraft.world.level.dimension.LevelStem stem, net.minecraft.server.level.progress.ChunkProgressListener progress,
            boolean debug, long seed, List<net.minecraft.world.level.CustomSpawner> spawners, boolean tickTime,
            net.minecraft.world.RandomSequences randomSequences) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
        this.levelData = levelData;
        this.tickTime = tickTime;
        // The Nether and the End go under dimensions/ here, not under DIM-1 and DIM1 as in
        // Minecraft.
        String folder = dimension == Level.OVERWORLD ? "data"
                : "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath() + "/data";
        java.nio.file.Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        this.dataStorage = new DimensionDataStorage(root.resolve(folder).toFile(), server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, new ChunkMap(root.resolve(folder).resolveSibling("region")));
    }

    @Override
    public void setDayTime(long dayTime) {
        getLevelData().setDayTime(dayTime);
    }

    @Override
    public net.minecraft.world.level.storage.ServerLevelData getLevelData() {
        return (net.minecraft.world.level.storage.ServerLevelData) levelData;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawn;
    }

    /**
     * The angle is dropped and the spawn stays on this object, not in the level data as Minecraft
     * keeps it.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        sharedSpawn = pos.immutable();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.level() == this) players.add(player);
        return players;
    }

    /**
     * Sends nothing and returns 0 here, where Minecraft sends the particles to nearby players and
     * returns how many got them.
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Advances the time of its level data when it keeps the time, then ticks this level's contents. */
    @Override
    public void tick() {
        if (tickTime) {
            getLevelData().setGameTime(levelData.getGameTime() + 1);
            // Day time advances every tick here, without Minecraft's check of the daylight-cycle
            // game rule.
            getLevelData().setDayTime(levelData.getDayTime() + 1);
        }
        super.tick();
    }

    public void tick(java.util.function.BooleanSupplier hasTimeLeft) {
        tick();
    }

    /** Writes the saved data, then each chunk changed since it was last written. */
    public void save() {
        dataStorage.save();
        for (net.minecraft.world.level.chunk.LevelChunk chunk : chunks()) {
            if (!chunk.isUnsaved()) continue;
            chunkSource.chunkMap.write(chunk.getPos(), net.minecraft.world.level.chunk.storage.ChunkSerializer.write(this, chunk)).join();
            chunk.setUnsaved(false);
        }
    }
}
