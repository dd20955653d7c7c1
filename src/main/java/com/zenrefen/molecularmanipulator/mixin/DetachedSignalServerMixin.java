/*
 * Hooks server level creation and the per-level work in tickChildren so the realm dimension keeps
 * its own clock. At creation the realm gets a DetachedSignalRealm.LevelData built from the world
 * data and the passed level data, daylight is off, and the new level is initialized. During
 * ticking, prepareTime runs inside the wrapper around the pre-tick event, and
 * DetachedSignalRealm.localTicks then decides how many times the level ticks and whether the pre
 * and post events fire.
 */
package com.zenrefen.molecularmanipulator.mixin;

import com.zenrefen.molecularmanipulator.world.DetachedSignalRealm;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Gives the realm dimension its own level data and runs a variable number of its ticks per server tick.
@Mixin(MinecraftServer.class)
public abstract class DetachedSignalServerMixin {
    @WrapOperation(
        method = "createLevels",
        at = @At(value = "NEW", target = "net/minecraft/server/level/ServerLevel")
    )
    private ServerLevel omnisequence$independentRealmClock(MinecraftServer server, Executor executor,
        LevelStorageSource.LevelStorageAccess storage,
        ServerLevelData data, ResourceKey<Level> dimension, LevelStem stem,
        ChunkProgressListener progress, boolean debug, long seed,
        List<CustomSpawner> spawners, boolean daylight, RandomSequences sequences,
        Operation<ServerLevel> create) {
        ServerLevelData localData = data;
        boolean realm = DetachedSignalRealm.DIMENSION.equals(dimension);
        // Only the realm dimension gets its own ServerLevelData. Every other dimension keeps the
        // data it was given.
        if (realm) localData = new DetachedSignalRealm.LevelData(server.getWorldData(), data);
        var level = create.call(server, executor, storage, localData, dimension, stem, progress,
            debug, seed, spawners, realm ? false : daylight, sequences);
        if (realm) DetachedSignalRealm.initialize(level);
        return level;
    }

    @WrapOperation(
        method = "tickChildren",
        at = @At(value = "INVOKE", remap = false,
            target = "Lnet/neoforged/neoforge/event/EventHooks;fireLevelTickPre(Lnet/minecraft/world/level/Level;Ljava/util/function/BooleanSupplier;)V")
    )
    private void omnisequence$prepareRealmTime(Level level, BooleanSupplier hasTime,
        Operation<Void> fire) {
        var serverLevel = (ServerLevel) level;
        DetachedSignalRealm.prepareTime(serverLevel);
        // Time is prepared for every level, but the pre-tick event fires only when the level will
        // tick at least once.
        if (DetachedSignalRealm.localTicks(serverLevel) > 0) fire.call(level, hasTime);
    }

    @WrapOperation(
        method = "tickChildren",
        at = @At(value = "INVOKE", remap = false,
            target = "Lnet/neoforged/neoforge/event/EventHooks;fireLevelTickPost(Lnet/minecraft/world/level/Level;Ljava/util/function/BooleanSupplier;)V")
    )
    private void omnisequence$finishRealmTime(Level level, BooleanSupplier hasTime,
        Operation<Void> fire) {
        // This matches the pre-event guard, so a level that skips its tick gets neither event.
        if (DetachedSignalRealm.localTicks((ServerLevel) level) > 0) fire.call(level, hasTime);
    }

    @WrapOperation(
        method = "tickChildren",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;tick(Ljava/util/function/BooleanSupplier;)V")
    )
    private void omnisequence$variableRealmTick(ServerLevel level, BooleanSupplier hasTime,
        Operation<Void> tick) {
        boolean realmTime = DetachedSignalRealm.isRealm(level) && level.tickRateManager().runsNormally();
        int ticks = DetachedSignalRealm.localTicks(level);
        // With zero local ticks the level tick is skipped, but the chunk source is still ticked.
        if (ticks == 0) {
            level.getChunkSource().tick(hasTime, false);
            return;
        }
        for (int step = 0; step < ticks; step++) {
            // The first step's pre event and the last step's post event come from the wrapped
            // calls, so only the steps in between fire them here. With 3 ticks, pre fires for
            // steps 1 and 2 and post for steps 0 and 1.
            if (step > 0) EventHooks.fireLevelTickPre(level, hasTime);
            if (realmTime) {
                DetachedSignalRealm.advanceTime(level);
                DetachedSignalRealm.setAdditionalTick(level, step > 0);
            }
            try {
                tick.call(level, hasTime);
            } finally {
                // The finally block clears the flag even if the tick throws, so the flag never
                // outlives one step.
                if (realmTime) DetachedSignalRealm.setAdditionalTick(level, false);
            }
            if (step < ticks - 1) EventHooks.fireLevelTickPost(level, hasTime);
        }
    }
}
