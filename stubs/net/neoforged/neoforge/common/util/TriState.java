// Stand-in for NeoForge's TriState: true, false or left to the default.
package net.neoforged.neoforge.common.util;

/**
 * Has no isTrue, isFalse or isDefault helpers, unlike NeoForge's enum.
 */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
