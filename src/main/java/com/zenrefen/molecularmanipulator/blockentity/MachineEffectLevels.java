/*
 * Finds the controller block entity that owns a structure part and returns that controller's
 * effect level, or the global config level when no matching controller is loaded. forMolecularCore
 * and forSingularityPart pick the cache for the level and a precomputed candidate table, then hand
 * both to resolve. resolve first rechecks any cached candidate, then scans the table in order, and
 * liveOwner confirms each guess against the loaded block entity. Hits are cached as the candidate
 * only, never the block entity, and misses are cached with a tick at which to retry.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.config.ModConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Resolves dynamic effect levels for machines and their structure parts.
 *
 * <p>Part ownership is cached per level and revalidated against the current
 * controller on every lookup. Parts without a loaded, matching controller use
 * the global fallback; the cache never holds a controller reference.
 */
public final class MachineEffectLevels {
    private MachineEffectLevels() {
    }

    /**
     * A WeakHashMap lets a level's cache be dropped once nothing else references that Level.
     */
    private static final Map<Level, OwnershipCache> OWNERS = new WeakHashMap<>();

    /**
     * Parts are split into three maps keyed by packed position, because each part kind is resolved
     * against its own candidate table.
     */
    private static final class OwnershipCache {
        final Long2ObjectOpenHashMap<CachedOwner> molecular = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<CachedOwner> singularityCores = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<CachedOwner> singularityNodes = new Long2ObjectOpenHashMap<>();
    }

    /**
     * A null candidate marks a remembered miss, and retryAt is the game time from which a rescan
     * is allowed; hits store 0 there, and resolve never reads it for them.
     */
    private record CachedOwner(Candidate candidate, long retryAt) {
    }

    private interface Candidate {
        BlockPos offset();

        boolean matches(BlockEntity machine);
    }

    /** Resolves one machine instance; machines without a valid override use the global level. */
    public static int forMachine(BlockEntity machine) {
        // Block entities that are not hosts are treated as INHERIT, so they get the global level.
        int override = machine instanceof MachineEffectHost host
            ? host.getMachineEffects().getOverride()
            : MachineEffectSettings.INHERIT;
        // An override of 1 is returned as 1, while INHERIT (-1) or any out-of-range value falls
        // back to the config level.
        return MachineEffectSettings.isValidOverride(override)
            && override != MachineEffectSettings.INHERIT
            ? override
            : ModConfig.DYNAMIC_EFFECT_LEVEL.get();
    }

    /** Reverse-resolves a Molecular Manipulator core without loading a controller. */
    public static int forMolecularCore(Level level, BlockPos partPos) {
        OwnershipCache cache = OWNERS.computeIfAbsent(level, ignored -> new OwnershipCache());
        return resolve(level, partPos, MolecularCores.CANDIDATES, cache.molecular);
    }

    /**
     * Resolves a singularity part without loading its controller. Version
     * candidates iterate from newest to oldest.
     */
    public static int forSingularityPart(
            Level level,
            BlockPos partPos,
            SingularityStructure.Type type
    ) {
        OwnershipCache cache = OWNERS.computeIfAbsent(level, ignored -> new OwnershipCache());
        return type == SingularityStructure.Type.CORE
            ? resolve(level, partPos, SingularityParts.CORES, cache.singularityCores)
            : resolve(level, partPos, SingularityParts.NODES, cache.singularityNodes);
    }

    private static int resolve(
            Level level,
            BlockPos partPos,
            List<? extends Candidate> candidates,
            Long2ObjectOpenHashMap<CachedOwner> owners
    ) {
        long key = partPos.asLong();
        CachedOwner cached = owners.get(key);
        if (cached != null) {
            // Before retryAt a miss returns the global level without scanning; at or after it,
            // control falls through to a full rescan.
            if (cached.candidate() == null) {
                if (level.getGameTime() < cached.retryAt())
                    return ModConfig.DYNAMIC_EFFECT_LEVEL.get();
            } else {
                // A cached owner whose controller has vanished or stopped matching falls through
                // to the full scan, and the stale entry is overwritten there.
                BlockEntity machine = liveOwner(level, partPos, cached.candidate());
                if (machine != null)
                    return forMachine(machine);
            }
        }

        // The first match wins, so table order decides ownership when several controllers could
        // claim the part; singularity tables list newer versions first.
        for (Candidate candidate : candidates) {
            BlockEntity machine = liveOwner(level, partPos, candidate);
            if (machine != null) {
                owners.put(key, new CachedOwner(candidate, 0L));
                return forMachine(machine);
            }
        }

        // No owner found: remember the miss and retry after 20 ticks.
        owners.put(key, new CachedOwner(null, level.getGameTime() + 20L));
        return ModConfig.DYNAMIC_EFFECT_LEVEL.get();
    }

    /** Validates two identities: the exact loaded controller and its structure/facing claim. */
    private static BlockEntity liveOwner(Level level, BlockPos partPos, Candidate candidate) {
        // Offsets are part positions relative to a controller at the origin, so subtracting
        // recovers the controller: part (10,64,5) with offset (1,0,-2) gives controller (9,64,7).
        BlockPos controller = partPos.subtract(candidate.offset());
        // Unloaded chunks count as no owner, so getBlockEntity is only called on loaded chunks.
        if (!level.hasChunkAt(controller))
            return null;
        BlockEntity machine = level.getBlockEntity(controller);
        // Removed block entities are rejected even if the level still returns them.
        return machine != null && !machine.isRemoved() && candidate.matches(machine)
            ? machine
            : null;
    }

    private static Direction facing(BlockEntity machine) {
        // The controller's block state must carry FACING, or getValue throws.
        return machine.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
    }

    record MolecularCandidate(
            BlockPos offset,
            Direction facing,
            MolecularCenterStructure.StructureLayout layout
    ) implements Candidate {
        @Override
        public boolean matches(BlockEntity machine) {
            // An offset is only valid for the facing and layout it was computed with, so both must
            // match the live controller.
            return machine instanceof MolecularCenterBlockEntity center
                && MachineEffectLevels.facing(center) == facing
                && center.getControllerAnchorLayout() == layout;
        }
    }

    record SingularityCandidate(BlockPos offset, Direction facing, int version) implements Candidate {
        @Override
        public boolean matches(BlockEntity machine) {
            // Single-block hubs have no parts, so they never own one.
            return machine instanceof SingularityBlockEntity hub
                && !hub.isSingleBlock()
                && hub.facing() == facing
                && hub.structureVersion() == version;
        }
    }

    /** Immutable Molecular core candidate table. */
    static List<MolecularCandidate> molecularCoreCandidates() {
        return MolecularCores.CANDIDATES;
    }

    /**
     * These are the same tables forSingularityPart uses; every type other than CORE gets the node
     * table.
     */
    static List<SingularityCandidate> singularityCandidates(SingularityStructure.Type type) {
        return type == SingularityStructure.Type.CORE
            ? SingularityParts.CORES
            : SingularityParts.NODES;
    }

    private static final class MolecularCores {
        /**
         * The holder class defers building the table until CANDIDATES is first read, and then
         * builds it once.
         */
        static final List<MolecularCandidate> CANDIDATES = create();

        private static List<MolecularCandidate> create() {
            ArrayList<MolecularCandidate> candidates = new ArrayList<>();
            for (MolecularCenterStructure.StructureLayout layout : MolecularCenterStructure.StructureLayout.values()) {
                // Unformed layouts contribute no candidates, so their parts always resolve to the
                // global level.
                if (!layout.isFormed())
                    continue;
                for (MolecularCenterStructure.Part part : MolecularCenterStructure.parts(layout)) {
                    if (part.partType() != MolecularCenterStructure.PartType.CORE)
                        continue;
                    // Each core part of each formed layout yields one entry per horizontal
                    // direction (four in all), with its offset from worldPos at BlockPos.ZERO.
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        candidates.add(new MolecularCandidate(
                            MolecularCenterStructure.worldPos(BlockPos.ZERO, direction, part, layout),
                            direction,
                            layout
                        ));
                    }
                }
            }
            // The copy is unmodifiable, so callers of molecularCoreCandidates cannot alter the
            // shared table.
            return List.copyOf(candidates);
        }
    }

    private static final class SingularityParts {
        static final List<SingularityCandidate> CORES = create(SingularityStructure.Type.CORE);
        static final List<SingularityCandidate> NODES = create(SingularityStructure.Type.COLLECTION_NODE);

        private static List<SingularityCandidate> create(SingularityStructure.Type type) {
            ArrayList<SingularityCandidate> candidates = new ArrayList<>();
            // Versions are added newest first (4, then 3, then 2), so resolve's first-match rule
            // prefers the newest structure that fits.
            for (int version : new int[] { 4, 3, 2 }) {
                for (SingularityStructure.Part part : SingularityStructure.parts(version)) {
                    if (part.type() != type)
                        continue;
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        candidates.add(new SingularityCandidate(
                            SingularityStructure.worldPos(BlockPos.ZERO, direction, part, version),
                            direction,
                            version
                        ));
                    }
                }
            }
            return List.copyOf(candidates);
        }
    }
}
