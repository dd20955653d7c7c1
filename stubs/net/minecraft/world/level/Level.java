// Stand-in for Minecraft's Level: blocks and block entities stored by position, block-entity tickers, scheduled ticks, entities and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    /**
     * Seeded with 0 here, so every level draws the same sequence; Minecraft's level random gets a
     * random seed.
     */
    public final RandomSource random = RandomSource.create(0L);
    public boolean restoringBlockSnapshots;
    public boolean captureBlockSnapshots;
    /** What each position held before its first change made while captureBlockSnapshots is on. */
    public final List<net.neoforged.neoforge.common.util.BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<BlockEntity, TickingBlockEntity> tickers = new LinkedHashMap<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final List<Entity> entities = new ArrayList<>();
    private final java.util.Set<Long> unloadedChunks = new java.util.HashSet<>();
    private long scheduleOrder;
    protected long gameTime;
    protected long dayTime;
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    protected net.minecraft.world.level.storage.LevelData levelData;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return getServer().getRecipeManager();
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    /** The times of the level's data, or its own for a level made without data. */
    @Override
    public long getGameTime() {
        return levelData != null ? levelData.getGameTime() : gameTime;
    }

    public long getDayTime() {
        return levelData != null ? levelData.getDayTime() : dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Null for a level made with no level data of its own. */
    public net.minecraft.world.level.storage.LevelData getLevelData() {
        return levelData;
    }

    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }

    /** The y above the highest block with a shape in the column, or the bottom when it is empty. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!getBlockState(pos).getShape(this, pos).isEmpty()) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Inside the default world border; the stand-in has no spawn protection. */
    public boolean mayInteract(Player player, BlockPos pos) {
        // Minecraft's base Level returns true here, and its server level checks spawn protection
        // and the world border instead.
        return Math.abs(pos.getX()) < 29_999_984 && Math.abs(pos.getZ()) < 29_999_984;
    }

    public boolean isDay() {
        // Minecraft decides this from the sky darkening and the dimension's fixed time, not from
        // the time of day.
        long time = Math.floorMod(getDayTime(), 24000L);
        return time < 12542L || time > 23460L;
    }

    public boolean isNight() {
        return !isDay();
    }

    public boolean isRaining() {
        // Always false here, as is isThundering; Minecraft reports these from the level's rain and
        // thunder levels.
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ));
    }

    /** Marks a chunk as unloaded or loaded again, as the chunk map would. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        long key = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        if (loaded) unloadedChunks.remove(key);
        else unloadedChunks.add(key);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Minecraft returns void air above or below the build height, not plain air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos));
        // A position in no stored chunk reads as air and no chunk is created; Minecraft's level
        // loads or generates the chunk.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        if (captureBlockSnapshots && !isClientSide && capturedBlockSnapshots.stream().noneMatch(snapshot -> snapshot.getPos().equals(pos)))
            capturedBlockSnapshots.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(dimension, this, pos));
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        // Only the neighbour update follows here; Minecraft's setBlock also sends the change to
        // clients and updates neighbouring shapes, as the flags ask.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos.immutable(), old.getBlock());
        return true;
    }

    /** The chunk at the position; a chunk not seen before is created and NeoForge's load event is posted for it. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(chunk, true));
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunks that hold blocks or block entities. */
    public java.util.Collection<LevelChunk> chunks() {
        return java.util.Collections.unmodifiableCollection(chunks.values());
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // Always air here; Minecraft sets the block's fluid state instead, so removing a
        // waterlogged block leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide) Block.dropResources(state, this, pos);
        // Always air here as well; Minecraft sets the fluid state here too and plays the
        // block-break level event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Inside the build height and the horizontal limits of the world. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** The overworld and modded dimensions have skylight and a day; the nether and the end have neither. */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        boolean vanillaDark = dimension().equals(NETHER) || dimension().equals(END);
        return new net.minecraft.world.level.dimension.DimensionType(!vanillaDark, vanillaDark);
    }

    /** Tells the block at pos that its neighbour at fromPos changed. */
    public void neighborChanged(BlockPos pos, Block changed, BlockPos fromPos) {
        getBlockState(pos).handleNeighborChanged(this, pos, changed, fromPos, false);
    }

    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, changed, pos, false);
        }
    }

    /**
     * Does nothing here; Minecraft's server level sends the block change to the clients watching
     * it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos));
        BlockEntity blockEntity = chunk == null ? null : chunk.getBlockEntity(pos);
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        LevelChunk chunk = getChunkAt(pos);
        BlockEntity previous = chunk.getBlockEntity(pos);
        if (previous != null && previous != blockEntity) tickers.remove(previous);
        chunk.addAndRegisterBlockEntity(blockEntity);
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        updateBlockEntityTicker(blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos));
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateBlockEntityTicker(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker ticker = state.getBlock() instanceof EntityBlock entityBlock
                ? entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) blockEntity.getType()) : null;
        if (ticker == null) tickers.remove(blockEntity);
        else tickers.put(blockEntity, getChunkAt(blockEntity.getBlockPos()).createTicker(blockEntity, ticker));
    }

    public void forgetBlockEntityTicker(BlockEntity blockEntity) {
        tickers.remove(blockEntity);
    }

    /** A changed block entity leaves its chunk to be saved again. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos));
        if (chunk != null) chunk.setUnsaved(true);
    }

    /** All block entities in this level, in the order they were added. */
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) all.addAll(chunk.getBlockEntities().values());
        return all;
    }

    /**
     * Does nothing here; NeoForge clears the cached block capabilities at the position so they are
     * looked up again.
     */
    public void invalidateCapabilities(BlockPos pos) {
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Block light here is the strongest emitter's level less its Manhattan distance, and no
        // block blocks it: an emission of 14 at distance 3 gives 11. Minecraft's light engine
        // stops light at opaque blocks.
        if (layer == LightLayer.BLOCK) {
            int light = 0;
            for (LevelChunk chunk : chunks.values()) {
                for (Map.Entry<Long, BlockState> entry : chunk.blockStates().entrySet()) {
                    int emission = entry.getValue().getLightEmission();
                    if (emission > light) light = Math.max(light, emission - pos.distManhattan(BlockPos.of(entry.getKey())));
                }
            }
            return light;
        }
        // Sky light here is 15 less what each non-air block straight above blocks. It neither
        // spreads sideways nor drops to zero in dimensions without skylight, unlike in Minecraft.
        int light = 15;
        for (int y = pos.getY() + 1; y < getMaxBuildHeight() && light > 0; y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = getBlockState(above);
            if (state.isAir()) continue;
            light -= state.getLightBlock(this, above);
        }
        return Math.max(0, light);
    }

    /** The sky's light dimmed by the time of day: by nothing at noon, by 11 from dusk to dawn. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        double sun = Math.cos((Math.floorMod(getDayTime(), 24000L) / 24000.0 - 0.25) * Math.PI * 2) * 2 + 0.5;
        int darken = (int) ((1 - Math.clamp(sun, 0.0, 1.0)) * 11);
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - darken);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay, scheduleOrder++));
    }

    public boolean hasScheduledTick(BlockPos pos, Block block) {
        return scheduledTicks.stream().anyMatch(tick -> tick.pos.equals(pos) && tick.block == block);
    }

    /** One game tick: time, due scheduled ticks, block-entity tickers and entities. */
    public void tick() {
        gameTime++;
        dayTime++;
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time <= getGameTime()) {
            ScheduledTick tick = scheduledTicks.poll();
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block) && this instanceof net.minecraft.server.level.ServerLevel server) state.tick(server, tick.pos, random);
        }
        for (Map.Entry<BlockEntity, TickingBlockEntity> entry : List.copyOf(tickers.entrySet())) {
            BlockEntity blockEntity = entry.getKey();
            if (!blockEntity.isRemoved() && tickers.containsKey(blockEntity)) entry.getValue().tick();
        }
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) entities.remove(entity);
            else entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Whether no block's collision shape, nor an entity that can be collided with, overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX) - 1; x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY) - 1; y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ) - 1; z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB shape : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        if (shape.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return getEntities(entity, box, Entity::canBeCollidedWith).isEmpty();
    }

    /** Whether no living entity stands in the state's collision shape at the position. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        for (AABB shape : state.getCollisionShape(this, pos, context).toAabbs()) {
            if (!getEntities(null, shape.move(pos.getX(), pos.getY(), pos.getZ()), other -> other instanceof net.minecraft.world.entity.LivingEntity).isEmpty()) return false;
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        // Always added and always true here; Minecraft's server level refuses an entity whose UUID
        // is already present and returns false.
        entities.add(entity);
        entity.setLevel(this);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public abstract List<? extends Player> players();

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    private List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : players()) if (!all.contains(player)) all.add(player);
        return all;
    }

    public Entity getEntity(int id) {
        for (Entity entity : allEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    /**
     * Sounds, particles and level events do nothing here; in Minecraft they are sent to players or
     * shown on the client.
     */
    public void playSound(Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    public <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess.registryOrThrow(key);
    }

    private record ScheduledTick(BlockPos pos, Block block, long time, long order) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick other) {
            int byTime = Long.compare(time, other.time);
            return byTime != 0 ? byTime : Long.compare(order, other.order);
        }
    }

    /** NeoForge's capability lookup for a block. */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, Void> capability, BlockPos pos) {
        return capability.getCapability(this, pos, null, null, null);
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, BlockState state,
            BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }
}
