/*
 * Gives the realm dimension its own clock, fixed midnight sky, dry weather and spawn point, and
 * pulls players into it when the entry test passes. The realm's level data must be a LevelData,
 * because every accessor here casts it. initialize must run before anything reads or writes the
 * clock. After that, prepareTime picks how many local ticks the current real tick runs, and
 * advanceTime bumps the persisted game time. The event handlers send the fast/slow flag to clients
 * whenever a player could be in the realm.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.network.DetachedSignalTimePayload;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "molecularmanipulator")
public final class DetachedSignalRealm {
    public static final ResourceLocation EFFECTS =
            com.zenrefen.molecularmanipulator.MolecularManipulator.id("detached_signal_realm");
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, EFFECTS);
    public static final BlockPos ANCHOR = new BlockPos(0, 64, 0);
    public static final long MIDNIGHT = 18_000L;

    private static final String DATA_NAME = "molecularmanipulator_detached_signal_realm";
    private static final SavedData.Factory<Clock> CLOCK_FACTORY =
            new SavedData.Factory<>(Clock::new, Clock::load);

    private DetachedSignalRealm() {
    }

    public static boolean isRealm(Level level) {
        return level != null && DIMENSION.equals(level.dimension());
    }

    /**
     * Must run before advanceTime or ensureAnchor, since both dereference the clock. It reuses the
     * saved Clock under DATA_NAME, or creates one.
     */
    public static void initialize(ServerLevel level) {
        ((LevelData) level.getLevelData()).clock = level.getDataStorage()
                .computeIfAbsent(CLOCK_FACTORY, DATA_NAME);
    }

    public static void prepareTime(ServerLevel level) {
        if (!isRealm(level)) return;

        LevelData data = ((LevelData) level.getLevelData());
        // Reset first, so a paused or stepping tick-rate manager leaves exactly one local tick.
        data.localTicks = 1;
        if (!level.tickRateManager().runsNormally()) return;

        boolean before = data.timeFlow.accelerated();
        // In slow mode this alternates 0 and 1 (credit 1 gives 0, then credit 2 gives 1). In fast
        // mode it is always 2.
        data.localTicks = data.timeFlow.advance();
        // Players in the dimension are sent the flag only when the phase actually flipped, not
        // every tick.
        if (before != data.timeFlow.accelerated()) {
            PacketDistributor.sendToPlayersInDimension(level,
                    new DetachedSignalTimePayload(data.timeFlow.accelerated()));
        }
    }

    /**
     * Outside the realm one local tick per real tick, so callers can loop uniformly.
     */
    public static int localTicks(ServerLevel level) {
        return isRealm(level) ? ((LevelData) level.getLevelData()).localTicks : 1;
    }

    public static float timeScale(ServerLevel level) {
        return isRealm(level) ? ((LevelData) level.getLevelData()).timeFlow.scale() : 1F;
    }

    private static void syncTime(ServerPlayer player) {
        if (!isRealm(player.level())) return;
        LevelData data = ((LevelData) player.level().getLevelData());
        PacketDistributor.sendToPlayer(player,
                new DetachedSignalTimePayload(data.timeFlow.accelerated()));
    }

    public static void advanceTime(ServerLevel level) {
        LevelData data = ((LevelData) level.getLevelData());
        // Goes through the overridden setter, so the new time lands in the Clock and is marked for
        // saving.
        data.setGameTime(data.getGameTime() + 1L);
    }

    public static boolean isAdditionalTick(ServerLevel level) {
        return isRealm(level) && ((LevelData) level.getLevelData()).additionalTick;
    }

    public static void setAdditionalTick(ServerLevel level, boolean value) {
        ((LevelData) level.getLevelData()).additionalTick = value;
    }

    public static void ensureAnchor(ServerLevel level) {
        Clock data = ((LevelData) level.getLevelData()).clock;
        // The persisted flag makes this run once per world, so a removed anchor is never restored.
        if (data.anchorCreated) return;

        // Loads the anchor chunk so the block check and placement hit real terrain.
        level.getChunkAt(ANCHOR);
        if (level.getBlockState(ANCHOR).isAir()) {
            level.setBlockAndUpdate(ANCHOR, Blocks.BEDROCK.defaultBlockState());
        }
        data.anchorCreated = true;
        data.setDirty();
    }

    public static boolean canEnter(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !isRealm(player.level())
                && LanternSimulation.isActive(player)
                && player.getY() < player.level().getMinBuildHeight() - 32.0
                && !SimulationLanternLights.illuminates(player.level(), player.getEyePosition());
    }

    public static boolean enter(ServerPlayer player) {
        ServerLevel destination = player.server.getLevel(DIMENSION);
        if (destination == null) return false;

        ensureAnchor(destination);
        // Never lower than 65, one above the anchor. It takes the surface height at column 0,0 if
        // that is higher.
        int y = Math.max(ANCHOR.getY() + 1,
                destination.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        ANCHOR.getX(), ANCHOR.getZ()));
        player.stopRiding();
        // Half-block offsets centre the player on the anchor column.
        player.teleportTo(destination, 0.5, y, 0.5, player.getYRot(), player.getXRot());
        // The teleport may not have moved the player, so the effects run only after confirming
        // arrival.
        if (!isRealm(player.level())) return false;

        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        // Fade-in, stay and fade-out, in ticks.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(15, 70, 25));
        // The subtitle is sent before the title so it is already set when the title appears.
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("dimension.molecularmanipulator.detached_signal_realm.subtitle")));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("dimension.molecularmanipulator.detached_signal_realm")));
        player.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), SoundSource.AMBIENT, 0.55F, 0.7F);
        return true;
    }

    @SubscribeEvent
    public static void beforePlayerTick(PlayerTickEvent.Pre event) {
        // The instanceof check limits entry to the server side; enter runs on the same tick the
        // conditions hold.
        if (event.getEntity() instanceof ServerPlayer player && canEnter(player)) enter(player);
    }

    @SubscribeEvent
    public static void changedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isRealm(player.level())) return;
        // Also covers arrival by other means than enter, such as commands or portals.
        ensureAnchor(player.serverLevel());
        syncTime(player);
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // syncTime ignores players outside the realm, so this is harmless everywhere else.
        if (event.getEntity() instanceof ServerPlayer player) syncTime(player);
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncTime(player);
    }

    /**
     * Persists the realm's game time and whether the anchor was placed. Missing keys load as 0 and
     * false.
     */
    private static final class Clock extends SavedData {
        private long time;
        private boolean anchorCreated;

        private static Clock load(CompoundTag tag, HolderLookup.Provider registries) {
            Clock data = new Clock();
            data.time = tag.getLong("Time");
            data.anchorCreated = tag.getBoolean("AnchorCreated");
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putLong("Time", time);
            tag.putBoolean("AnchorCreated", anchorCreated);
            return tag;
        }
    }

    public static final class LevelData extends DerivedLevelData {
        private Clock clock;
        /**
         * The phase sequence is seeded freshly each time and not saved, so the starting mode is
         * random after every load.
         */
        private final DetachedSignalTime timeFlow = new DetachedSignalTime(new Random());
        private int localTicks = 1;
        private boolean additionalTick;

        public LevelData(WorldData worldData, ServerLevelData wrapped) {
            super(worldData, wrapped);
        }

        @Override
        public long getGameTime() {
            // Reads as 0 until initialize attaches the clock.
            return clock == null ? 0L : clock.time;
        }

        @Override
        public void setGameTime(long time) {
            clock.time = time;
            clock.setDirty();
        }

        /**
         * Pinned to 18000 so the sky stays at midnight; setDayTime discards writes.
         */
        @Override
        public long getDayTime() {
            return MIDNIGHT;
        }

        @Override
        public void setDayTime(long time) {
        }

        @Override
        public boolean isRaining() {
            return false;
        }

        @Override
        public boolean isThundering() {
            return false;
        }

        @Override
        public BlockPos getSpawnPos() {
            // Spawns at 0,65,0, directly on top of the anchor.
            return ANCHOR.above();
        }

        @Override
        public float getSpawnAngle() {
            return 0F;
        }
    }
}
