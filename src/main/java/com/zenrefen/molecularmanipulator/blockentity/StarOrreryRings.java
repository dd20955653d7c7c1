/*
 * Wraps StarOrreryLayout's ring geometry and builds two things on it. scan counts how many rings,
 * taken in order from ring 0, match fully, using a caller-supplied probe for each slot. chunksFor
 * collects the chunks touched by the foundation, the core structure and a given number of rings.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryCoreStructure;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryFoundation;
import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

/**
 * Star Orrery ring geometry and ring scanning over level positions.
 */
public final class StarOrreryRings {
    public static final int RINGS = StarOrreryLayout.RINGS;
    private StarOrreryRings() {}

    public enum Probe { MATCH, OTHER, UNLOADED }
    /**
     * lit is the number of matching rings, clamped to 0..RINGS; resolved is false when an unloaded
     * slot ended the count.
     */
    public record Scan(int lit, boolean resolved) {
        public Scan { lit = Math.clamp(lit, 0, RINGS); }
    }

    public static int slotCount(int ring) {
        return StarOrreryLayout.slotCount(ring);
    }
    public static int tierOf(int ring) {
        return StarOrreryLayout.tierOf(ring);
    }
    public static BlockPos slot(BlockPos core, Direction facing, int ring,
                                int slot) {
        return StarOrreryLayout.slot(core, facing, ring, slot);
    }
    public static BlockPos offset(Direction facing, int ring, int slot) {
        return StarOrreryLayout.offset(facing, ring, slot);
    }

    /**
     * Stops at the first ring with an OTHER slot and gives that ring's index as lit. An OTHER
     * anywhere in a ring wins over UNLOADED in the same ring, because it returns inside the slot
     * loop. Example: ring 0 all MATCH and ring 1 with one UNLOADED and no OTHER gives Scan(1,
     * false); all rings matching gives Scan(RINGS, true).
     */
    public static Scan scan(BlockPos core, Direction facing,
                            BiFunction<BlockPos, Integer, Probe> reader) {
        for (int ring = 0; ring < RINGS; ring++) {
            boolean unloaded = false;
            int count = slotCount(ring);
            for (int slot = 0; slot < count; slot++) {
                BlockPos pos = slot(core, facing, ring, slot);
                Probe probe = reader.apply(pos, ring);
                if (probe == Probe.OTHER) return new Scan(ring, true);
                if (probe == Probe.UNLOADED) unloaded = true;
            }
            // An unloaded tier may contain the true break, so counting later
            // rings would report too many lit rings.
            if (unloaded) return new Scan(ring, false);
        }
        return new Scan(RINGS, true);
    }

    /** Chunks of the foundation, the core structure and the first rings. */
    public static Set<ChunkPos> chunksFor(BlockPos core, Direction facing,
                                          int rings) {
        HashSet<ChunkPos> chunks = new HashSet<>(
                StarOrreryFoundation.chunksFor(core));
        chunks.add(new ChunkPos(core));
        for (StarOrreryCoreStructure.Member member : StarOrreryCoreStructure.members()) {
            chunks.add(new ChunkPos(core.offset(member.offset())));
        }
        // The count is clamped, so a negative value adds no ring chunks and one above RINGS adds
        // them all.
        int limit = Math.clamp(rings, 0, RINGS);
        for (int ring = 0; ring < limit; ring++) {
            int count = slotCount(ring);
            for (int slot = 0; slot < count; slot++) {
                chunks.add(new ChunkPos(slot(core, facing, ring, slot)));
            }
        }
        return chunks;
    }
}
