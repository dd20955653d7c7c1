/*
 * Builds per-slot search candidate snapshots from a complete pattern search index and keeps the
 * last result. snapshot returns the cached list while isCurrent holds; otherwise it rebuilds from
 * index.entries() and records what it was built from. clear drops the cache so the next snapshot
 * always rebuilds.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.stacks.AEKey;

import com.zenrefen.molecularmanipulator.network.PatternSearchIndexEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Caches the search snapshots of one complete index. They are reused while the index and language
 * objects are the same and the index's container id, generation and revision are unchanged.
 */
final class PatternSearchCandidates {
    private PatternSearchIndexState source;
    private int containerId;
    private int revision;
    private long generation;
    private Object language;
    private List<Entry> cached = List.of();

    /**
     * The index and language are compared by identity, so an equal but different object still
     * forces a rebuild, and an incomplete index never counts as current.
     */
    boolean isCurrent(PatternSearchIndexState index, Object activeLanguage) {
        return source == index && index.complete()
                && containerId == index.containerId() && generation == index.generation()
                && revision == index.revision() && language == activeLanguage;
    }

    List<Entry> snapshot(PatternSearchIndexState index, Object activeLanguage) {
        if (!index.complete()) {
            throw new IllegalStateException("Search candidates require a complete index");
        }
        if (isCurrent(index, activeLanguage)) {
            return cached;
        }
        var entries = new ArrayList<Entry>();
        // This per-AEKey map is shared by every snapshotPattern call in one rebuild only and is
        // dropped afterwards.
        var keyCache = new HashMap<AEKey, ClientSearchMatcher.Candidates>();
        for (PatternSearchIndexEntry slot : index.entries()) {
            entries.add(new Entry(slot.sourceSlot(), ClientSearchMatcher.snapshotPattern(slot, keyCache)));
        }
        // The copy is unmodifiable, so callers cannot change the cached list they are handed.
        cached = List.copyOf(entries);
        source = index;
        containerId = index.containerId();
        generation = index.generation();
        revision = index.revision();
        language = activeLanguage;
        return cached;
    }

    void clear() {
        // With source null, isCurrent fails for any index until the next rebuild, so the stale
        // counters left behind do no harm.
        source = null;
        language = null;
        cached = List.of();
    }

    record Entry(int sourceSlot, ClientSearchMatcher.Candidates candidates) {}
}
