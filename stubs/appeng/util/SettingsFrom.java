// Stand-in for AE2's SettingsFrom: where a machine's exported settings go, a memory card or the dismantled item.
package appeng.util;

public enum SettingsFrom {
    MEMORY_CARD, DISMANTLE_ITEM
}
