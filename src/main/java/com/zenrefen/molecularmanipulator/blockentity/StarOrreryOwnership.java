/*
 * Tracks, in memory and per server level, which core has claimed each anchor position, using two
 * maps kept in step: OWNERS maps an anchor to its core, and MEMBERS maps a core to the anchors it
 * holds. claim adds to both maps. releaseIfOwner, retain and release remove an anchor only where
 * it still points to the given core, and they drop emptied inner maps along with their level
 * entry. Nothing is saved, and clear forgets a level entirely.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory, per-level ownership of anchor positions claimed by Star Orrery
 * cores.
 */
public final class StarOrreryOwnership {
    /**
     * Weak keys let an unloaded level's maps be collected.
     */
    private static final Map<ServerLevel, Map<BlockPos, BlockPos>> OWNERS =
            new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, Set<BlockPos>>> MEMBERS =
            new WeakHashMap<>();

    private StarOrreryOwnership() {
    }

    /**
     * Returns true when the core already owns the anchor or takes it; claiming again is harmless
     * because MEMBERS holds a set.
     */
    public static boolean claim(ServerLevel level, BlockPos core,
                                BlockPos anchor) {
        BlockPos coreKey = core.immutable();
        BlockPos anchorKey = anchor.immutable();
        Map<BlockPos, BlockPos> owners =
                OWNERS.computeIfAbsent(level, ignored -> new HashMap<>());
        BlockPos previous = owners.putIfAbsent(anchorKey, coreKey);
        if (previous != null && !previous.equals(coreKey)) {
            // Another core owns this anchor. Take it over only if that core's
            // chunk is unloaded; never steal from a loaded owner.
            if (level.hasChunkAt(previous)) return false;
            releaseIfOwner(level, anchorKey, previous);
            // releaseIfOwner may have removed the level's map after emptying it, so the map is
            // looked up or created again before writing.
            owners = OWNERS.computeIfAbsent(level, ignored -> new HashMap<>());
            owners.put(anchorKey, coreKey);
        }
        MEMBERS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(coreKey, ignored -> new HashSet<>())
                .add(anchorKey);
        return true;
    }

    /**
     * Null when the level has no claims or the anchor is unclaimed.
     */
    public static @Nullable BlockPos owner(ServerLevel level, BlockPos anchor) {
        Map<BlockPos, BlockPos> owners = OWNERS.get(level);
        return owners == null ? null : owners.get(anchor);
    }

    public static boolean ownedByOther(ServerLevel level, BlockPos anchor,
                                       BlockPos core) {
        BlockPos owner = owner(level, anchor);
        return owner != null && !owner.equals(core);
    }

    /**
     * Returns a copy, so callers may release claims while iterating it.
     */
    public static Set<BlockPos> members(ServerLevel level, BlockPos core) {
        Map<BlockPos, Set<BlockPos>> members = MEMBERS.get(level);
        if (members == null) return Set.of();
        Set<BlockPos> owned = members.get(core);
        return owned == null ? Set.of() : Set.copyOf(owned);
    }

    /** Releases claims this core had, except the current authoritative set. */
    public static void retain(ServerLevel level, BlockPos core,
                              Set<BlockPos> keep) {
        BlockPos coreKey = core.immutable();
        Map<BlockPos, Set<BlockPos>> members = MEMBERS.get(level);
        if (members == null) return;
        Set<BlockPos> owned = members.get(coreKey);
        if (owned == null) return;
        // Copied because releaseIfOwner removes entries from owned.
        for (BlockPos anchor : new ArrayList<>(owned)) {
            if (!keep.contains(anchor)) releaseIfOwner(level, anchor, coreKey);
        }
    }

    public static void releaseIfOwner(ServerLevel level, BlockPos anchor,
                                      BlockPos core) {
        Map<BlockPos, BlockPos> owners = OWNERS.get(level);
        if (owners == null) return;
        BlockPos coreKey = core.immutable();
        // An anchor owned by some other core, or by no core, is left alone.
        if (!coreKey.equals(owners.get(anchor))) return;
        owners.remove(anchor);
        Map<BlockPos, Set<BlockPos>> members = MEMBERS.get(level);
        if (members != null) {
            Set<BlockPos> owned = members.get(coreKey);
            if (owned != null) {
                owned.remove(anchor);
                if (owned.isEmpty()) members.remove(coreKey);
            }
            if (members.isEmpty()) MEMBERS.remove(level);
        }
        if (owners.isEmpty()) OWNERS.remove(level);
    }

    public static void release(ServerLevel level, BlockPos core) {
        BlockPos coreKey = core.immutable();
        Map<BlockPos, Set<BlockPos>> members = MEMBERS.get(level);
        if (members == null) return;
        // Anchors are freed only where OWNERS still names this core, so an anchor already taken
        // over by another core keeps its new owner.
        Set<BlockPos> owned = members.remove(coreKey);
        if (owned != null) {
            Map<BlockPos, BlockPos> owners = OWNERS.get(level);
            if (owners != null) {
                for (BlockPos anchor : owned) {
                    if (coreKey.equals(owners.get(anchor))) owners.remove(anchor);
                }
                if (owners.isEmpty()) OWNERS.remove(level);
            }
        }
        if (members.isEmpty()) MEMBERS.remove(level);
    }

    public static void clear(ServerLevel level) {
        OWNERS.remove(level);
        MEMBERS.remove(level);
    }
}
