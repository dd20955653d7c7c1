/*
 * Keeps, per server level, a saved record of Star Orrery cores whose foundation blocks are hidden
 * (FORMED set) or are being restored, and keeps those blocks' FORMED property in step with it.
 * setHidden records a change and fixes loaded chunks at once, while foundation chunks that are not
 * loaded wait in the owner's pending set. chunkLoaded only collects chunk loads; levelTicked
 * passes each batch to chunkReady at the end of that level's tick, and chunkReady calls reconcile
 * for every owner touching the chunk. reconcile drains pending chunks of owners no longer hiding
 * and drops an owner once nothing is pending; save and load persist the owners between sessions.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.block.StarOrreryFoundationBlock;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryFoundation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Saved state of foundation blocks hidden by a formed Star Orrery. Foundation
 * chunks are restored as they load on the server.
 */
@EventBusSubscriber(modid = "molecularmanipulator")
public final class StarOrreryFoundationVisuals extends SavedData {

    private static final String NAME = "molecularmanipulator"
            + "_star_orrery_foundation_visuals";
    /**
     * The constructor gives an empty record for a level with no saved data; load rebuilds one from
     * the saved tag.
     */
    private static final Factory<StarOrreryFoundationVisuals> FACTORY =
            new Factory<>(
                    StarOrreryFoundationVisuals::new,
                    StarOrreryFoundationVisuals::load);
    // Send the change to clients without neighbour or shape updates.
    private static final int FLAGS = Block.UPDATE_CLIENTS
            | Block.UPDATE_KNOWN_SHAPE;
    /**
     * Chunk loads seen since a level's last tick, with weak level keys so an unloaded level's
     * entry can be collected; both event handlers use it, and every access holds its lock.
     */
    private static final Map<ServerLevel, Set<ChunkPos>> LOADED_CHUNKS =
            new WeakHashMap<>();

    /**
     * Keyed by the owner's immutable core position, so there is at most one owner per core.
     */
    private final Map<BlockPos, Owner> owners = new HashMap<>();

    /**
     * pending holds chunks still to reconcile; while the owner hides it stays the full restoration
     * footprint, so each later load of a foundation chunk re-applies the hidden state, and once
     * the owner stops hiding reconcile removes chunks as they are restored.
     */
    private static final class Owner {
        final BlockPos core;
        boolean hidden;
        final Set<ChunkPos> pending;

        Owner(BlockPos core, boolean hidden, Set<ChunkPos> pending) {
            // An immutable core keeps the map key stable, and pending is copied so the caller's
            // set is not shared.
            this.core = core.immutable();
            this.hidden = hidden;
            this.pending = new HashSet<>(pending);
        }
    }

    /**
     * Reads the level's saved record under NAME on first use, or creates an empty one.
     */
    private static StarOrreryFoundationVisuals get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Hiding replaces an absent or non-hiding owner with a fresh one pending its whole footprint,
     * while hiding an already hidden owner changes nothing but still reconciles. Un-hiding keeps
     * any unfinished pending chunks and adds the footprint. Un-hiding an unknown core does
     * nothing.
     */
    public static void setHidden(
                                 ServerLevel level,
                                 BlockPos core,
                                 boolean hidden) {
        StarOrreryFoundationVisuals data = get(level);
        Owner owner = data.owners.get(core);
        if (hidden) {
            if (owner == null || !owner.hidden) {
                owner = new Owner(
                        core,
                        true,
                        StarOrreryFoundation.restorationChunksFor(core));
                data.owners.put(owner.core, owner);
                data.setDirty();
            }
        } else if (owner != null) {
            if (owner.hidden) {
                owner.hidden = false;
                owner.pending.addAll(
                        StarOrreryFoundation.restorationChunksFor(core));
                data.setDirty();
            }
        } else {
            return;
        }
        // Immediately reconcile already-loaded parts; unloaded parts remain
        // in `pending` until their chunk loads.
        data.reconcile(level, owner, null);
    }

    /** True if a hiding owner's foundation covers this position. */
    boolean hiddenAt(BlockPos pos) {
        // Looks at every hiding owner, so where foundations overlap a block stays formed while any
        // of them still hides it; an offset lies in a foundation when materialAt returns non-null.
        for (Owner owner : owners.values()) {
            if (owner.hidden
                    && StarOrreryFoundation.materialAt(pos.subtract(owner.core)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visits each restoration offset of the owner, limited to onlyChunk when it is given, and sets
     * each foundation block's FORMED to hiddenAt; other blocks stay as they are, but their chunk
     * still counts as processed.
     */
    private void reconcile(
                           ServerLevel level,
                           Owner owner,
                           @Nullable ChunkPos onlyChunk) {
        HashSet<ChunkPos> restored = new HashSet<>();
        for (BlockPos offset : StarOrreryFoundation.restorationOffsets()) {
            BlockPos pos = owner.core.offset(offset);
            ChunkPos chunk = new ChunkPos(pos);
            if ((onlyChunk != null && !onlyChunk.equals(chunk))
                    || !owner.pending.contains(chunk)
                    || !level.hasChunkAt(pos)) {
                // Skip other, already restored and unloaded chunks; never
                // force-load foundation chunks.
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof StarOrreryFoundationBlock) {
                boolean hidden = hiddenAt(pos);
                // Only blocks whose value differs are written, so repeating a reconcile sends no
                // updates.
                if (state.getValue(StarOrreryFoundationBlock.FORMED)
                        != hidden) {
                    level.setBlock(
                            pos,
                            state.setValue(
                                    StarOrreryFoundationBlock.FORMED,
                                    hidden),
                            FLAGS);
                }
            }
            // Only an owner that is no longer hiding uses up chunks; a hiding owner's pending set
            // stays full.
            if (!owner.hidden) {
                restored.add(chunk);
            }
        }
        // Example: an owner un-hidden with pending {A, B} where only A is loaded resets A's blocks
        // and keeps {B}; when B loads and reaches chunkReady, reconcile empties the set and the
        // owner is removed.
        if (!restored.isEmpty()) {
            owner.pending.removeAll(restored);
            if (owner.pending.isEmpty()) {
                this.owners.remove(owner.core);
            }
            this.setDirty();
        }
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The load is only recorded here; blocks change later in levelTicked.
        synchronized (LOADED_CHUNKS) {
            LOADED_CHUNKS.computeIfAbsent(level, key -> new HashSet<>())
                    .add(event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void levelTicked(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Set<ChunkPos> chunks;
        synchronized (LOADED_CHUNKS) {
            // Removing the batch means loads recorded while it is processed go into a new set for
            // the next tick.
            chunks = LOADED_CHUNKS.remove(level);
        }
        if (chunks == null) return;

        StarOrreryFoundationVisuals data = get(level);
        for (ChunkPos chunk : chunks) {
            data.chunkReady(level, chunk);
        }
    }

    void chunkReady(ServerLevel level, ChunkPos chunk) {
        // The chunk may have unloaded again between its load event and this tick.
        if (!level.hasChunk(chunk.x, chunk.z)) return;
        // A copy is iterated because reconcile can remove owners from the map.
        for (Owner owner : List.copyOf(this.owners.values())) {
            boolean controllerChunk = new ChunkPos(owner.core).equals(chunk);
            // An owner is visited when the chunk holds its controller or one of its pending
            // foundation chunks.
            if (!controllerChunk && !owner.pending.contains(chunk)) continue;

            // A hidden owner whose loaded controller is no longer a formed
            // Star Orrery reopens its whole foundation.
            if (owner.hidden && level.hasChunkAt(owner.core)) {
                boolean active = level.getBlockEntity(owner.core)
                        instanceof StarComputationEngineCoreBlockEntity core
                        && core.isStarOrrery()
                        && core.isFormed();
                if (!active) {
                    owner.hidden = false;
                    owner.pending.addAll(
                            StarOrreryFoundation.restorationChunksFor(owner.core));
                    this.setDirty();
                    this.reconcile(level, owner, null);
                    continue;
                }
            }
            // Loading the controller's chunk reconciles every loaded pending chunk; any other
            // chunk reconciles only itself.
            this.reconcile(level, owner, controllerChunk ? null : chunk);
        }
    }

    /**
     * Hidden owners are saved without chunks and get the full footprint back, while for the rest
     * stored chunks outside the current footprint are dropped. Entries without a long core are
     * skipped, and an owner left with nothing pending is not kept.
     */
    public static StarOrreryFoundationVisuals load(
                                                  CompoundTag tag,
                                                  HolderLookup.Provider registries) {
        StarOrreryFoundationVisuals data = new StarOrreryFoundationVisuals();
        for (Tag value : tag.getList("owners", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            if (!entry.contains("core", Tag.TAG_LONG)) continue;
            BlockPos core = BlockPos.of(entry.getLong("core"));
            boolean hidden = entry.getBoolean("hidden");
            Set<ChunkPos> footprint =
                    StarOrreryFoundation.restorationChunksFor(core);
            HashSet<ChunkPos> pending = new HashSet<>();
            if (hidden) {
                pending.addAll(footprint);
            } else {
                for (long packed : entry.getLongArray("pending")) {
                    ChunkPos chunk = new ChunkPos(packed);
                    if (footprint.contains(chunk)) pending.add(chunk);
                }
            }
            if (!pending.isEmpty()) {
                data.owners.put(core, new Owner(core, hidden, pending));
            }
        }
        return data;
    }

    /**
     * Owners are written in core order and pending chunks sorted, so equal state gives an equal
     * tag; as in load, only owners not hiding store pending.
     */
    @Override
    public CompoundTag save(
                            CompoundTag tag,
                            HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        this.owners.values().stream()
                .sorted(
                        Comparator.comparingLong(
                                owner -> owner.core.asLong()))
                .forEach(owner -> {
                    CompoundTag entry = new CompoundTag();
                    entry.putLong("core", owner.core.asLong());
                    entry.putBoolean("hidden", owner.hidden);
                    if (!owner.hidden) {
                        entry.putLongArray("pending",
                                owner.pending.stream()
                                        .mapToLong(ChunkPos::toLong)
                                        .sorted()
                                        .toArray());
                    }
                    list.add(entry);
                });
        tag.put("owners", list);
        return tag;
    }
}
