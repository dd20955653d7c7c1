/*
 * Rewrites an OsqLayout in place for single-block mode and does nothing otherwise. It finds the
 * three tab sprites and removes the overview tab, its label and the entry with id
 * collection_quantum_status. It then splits the tabs' original horizontal span evenly between the
 * two tabs that remain and centres their labels inside them. Without exactly three tabs and an
 * overview label, it throws IllegalStateException.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import java.util.List;

/** In single-block mode, drops the overview tab and spreads the other two tabs across the tab strip. */
public final class OsqSingularityPages {
    private static final String PREFIX = "gui.molecularmanipulator.singularity.";

    private OsqSingularityPages() {}

    public static void configure(OsqLayout layout, boolean singleBlock) {
        if (!singleBlock) return;
        // Tabs are recognised by a sprite path containing "/tab_". Their order follows
        // layout.draw, so the first and last entries mark the span.
        List<OsqLayout.Entry> tabs = layout.draw.stream()
                .filter(e -> e.sprite != null && e.sprite.contains("/tab_"))
                .toList();
        OsqLayout.Entry overview = layout.findText(PREFIX + "overview");
        if (overview == null || tabs.size() != 3) {
            throw new IllegalStateException("Expected three source singularity tabs: " + layout.screen);
        }
        // The overview tab is the one that layout.owns pairs with the overview label. If none
        // matches, orElseThrow raises NoSuchElementException.
        OsqLayout.Entry overviewTab = tabs.stream()
                .filter(e -> layout.owns(e, overview))
                .findFirst()
                .orElseThrow();
        // The span is captured before removal, so the two remaining tabs cover the width that all
        // three used.
        float left = tabs.getFirst().x;
        float right = tabs.getLast().x + tabs.getLast().w;
        layout.draw.removeIf(e -> e == overview || e == overviewTab || "collection_quantum_status".equals(e.id));
        List<OsqLayout.Entry> remaining = tabs.stream().filter(e -> e != overviewTab).toList();
        // For example, three 30-wide tabs starting at x 10 span 10 to 100, giving two tabs 45 wide
        // at x 10 and 55.
        float width = (right - left) / remaining.size();
        for (int i = 0; i < remaining.size(); i++) {
            OsqLayout.Entry tab = remaining.get(i);
            tab.x = left + i * width;
            tab.w = width;
            if (tab.tabSingleSurface != null) tab.tabSurface = tab.tabSingleSurface;
            // Labels are assigned by position: the first remaining tab gets collection and the
            // second gets duplication, so the draw order matters.
            OsqLayout.Entry label = layout.findText(PREFIX + (i == 0 ? "collection" : "duplication"));
            label.x = tab.x + OsqTabs.TEXT_INSET;
            // drawX is moved together with x so the label is drawn where its box now is.
            label.drawX = label.x;
            label.w = tab.w - 2 * OsqTabs.TEXT_INSET;
            label.centerY = tab.y + OsqTabs.textCenter(tab.h);
            label.alignment = "center";
        }
    }
}
