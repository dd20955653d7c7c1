/*
 * Projects the client's research entries onto the currently selected owner and keeps the last
 * projection so repeated calls with the same inputs reuse it. The cache key is the entries list's
 * identity plus the selection's equality, so callers must pass a new list instance whenever entry
 * contents change.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/// Caches the owner-filtered view, rebuilt only when the entry list or selection changes.
final class MatterResearchOrders {
    /**
     * Returned before any call; matches what an empty filtered set would produce.
     */
    static final View EMPTY = new View(List.of(), List.of(), 0, 0, 0, "idle");

    /// Client view of an active or queued research target.
    record Entry(
            GenericStack target,
            long queued,
            long active,
            String status,
            List<GenericStack> missing,
            ResourceLocation owner) {
        Entry {
            missing = List.copyOf(missing);
        }
    }

    /// One displayable material row; nested rows report direct shortages under their target.
    record Row(GenericStack stack, String status, boolean missing) {
    }

    /// Immutable client projection of the filtered entries and their rows.
    record View(
            List<Entry> entries,
            List<Row> rows,
            int missingCount,
            int queued,
            int active,
            String status) {
    }

    /**
     * Compared by reference, not contents, so mutating the same list in place never triggers a
     * rebuild.
     */
    private List<Entry> source;
    private ResourceLocation selection;
    private View cached = EMPTY;

    View forSelection(List<Entry> entries, ResourceLocation selected) {
        // Same list object and equal selection (including both null) returns the previous view
        // untouched.
        if (source == entries && Objects.equals(selection, selected)) return cached;
        var matching = new ArrayList<Entry>();
        var rows = new ArrayList<Row>();
        var missing = new HashSet<AEKey>();
        int queued = 0;
        int active = 0;
        for (var entry : entries) {
            // Entries with no owner are shared and pass every selection, even a null one.
            if (entry.owner() != null && !entry.owner().equals(selected)) continue;
            matching.add(entry);
            // Counts entries, not amounts: two entries with queued 5 and 0 give queued = 1.
            if (entry.queued() > 0) queued++;
            if (entry.active() > 0) active++;
            rows.add(new Row(entry.target(), entry.status(), false));
            for (var shortage : entry.missing()) {
                rows.add(new Row(shortage, entry.status(), true));
                // Keys are deduplicated, so two entries missing the same key add two rows but
                // raise missingCount by only one.
                missing.add(shortage.what());
            }
        }
        cached = new View(
                List.copyOf(matching),
                List.copyOf(rows),
                missing.size(),
                queued,
                active,
                matching.isEmpty() ? "idle" : matching.getFirst().status());
        source = entries;
        selection = selected;
        return cached;
    }
}
