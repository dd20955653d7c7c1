/*
 * Builds resource locations for themed GUI sprites and looks up fixed border insets by sprite
 * path. Sprites live under the palette's root, either in a folder named by the palette's id or in
 * a shared common folder. resolve sends names listed in the set matching the palette's dark flag
 * to the common folder and every other name to the palette's own folder. pad takes a full path
 * under the namespace, such as a theme root, folder and name, and returns four insets.
 */
package com.zenrefen.molecularmanipulator.client.gui.theme;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class OsqSprites {
    public static final String NS = "molecularmanipulator";

    private OsqSprites() {}

    public static ResourceLocation id(OsqPalette p, String name) {
        // The path has the form root/id/name in the molecularmanipulator namespace.
        return ResourceLocation.fromNamespaceAndPath(NS, p.root() + "/" + p.id + "/" + name);
    }

    public static ResourceLocation common(OsqPalette p, String name) {
        return ResourceLocation.fromNamespaceAndPath(NS, p.root() + "/common/" + name);
    }

    public static ResourceLocation resolve(OsqPalette p, String name) {
        // Light and dark palettes share different names, so a name such as button_normal resolves
        // to common only for light palettes.
        return (p.dark ? COMMON_DARK : COMMON_LIGHT).contains(name) ? common(p, name) : id(p, name);
    }

    /** Sprite names served from the shared common folder of each theme. */
    static final Set<String> COMMON_LIGHT = Set.of(
        "bar_fill_ok", "bar_track_dark", "button_confirm", "button_normal", "dot_err",
        "dot_ok", "dot_warn", "edge_key", "glass_card", "glass_feature", "glass_feature_card",
        "glass_popup", "glass_reflection", "glass_window", "key13_disabled", "key13_normal",
        "row_normal", "tab_normal");

    /**
     * Set.of makes both sets immutable and rejects duplicate names when the class loads.
     */
    static final Set<String> COMMON_DARK = Set.of(
        "bar_fill_ok", "bar_track_dark", "button_confirm", "dot_err", "dot_ok", "dot_warn",
        "icons/back_white_8", "icons/play_white_8");

    /** Border insets for fixed sprites. */
    public static int[] pad(String path) {
        // Only the last path segment is tested against the prefixes; the switch below matches the
        // full path.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Checked before the switch, so any sprite whose last segment has one of these prefixes
        // gets four zero insets.
        if (name.startsWith("button_") || name.startsWith("tab_") || name.startsWith("row_")
            || name.startsWith("key13_") || name.startsWith("edge_key") || name.startsWith("field_")) {
            return new int[4];
        }
        // Every branch returns a new four-element array, so callers may change it freely; unlisted
        // paths get zeros.
        return switch (path) {
            case "osq_light/common/glass_card", "osq_light/common/glass_feature_card" -> new int[]{3, 3, 3, 3};
            case "osq_light/common/glass_feature", "osq_light/common/glass_popup" -> new int[]{8, 6, 8, 10};
            case "osq_dark/fab/window", "osq_dark/omni/window", "osq_dark/seq/window", "osq_dark/sing/window" -> new int[]{0, 0, 3, 12};
            case "osq_light/seq/slot_selected", "osq_dark/seq/slot_selected" -> new int[]{1, 1, 1, 1};
            case "osq_light/common/button_normal", "osq_dark/fab/button_normal", "osq_dark/omni/button_normal",
                 "osq_dark/seq/button_normal", "osq_dark/sing/button_normal",
                 "osq_light/fab/button_hover", "osq_light/omni/button_hover", "osq_light/seq/button_hover",
                 "osq_light/sing/button_hover",
                 "osq_dark/fab/button_hover", "osq_dark/omni/button_hover", "osq_dark/seq/button_hover",
                 "osq_dark/sing/button_hover",
                 "osq_light/common/edge_key",
                 "osq_light/fab/edge_key_active", "osq_light/omni/edge_key_active", "osq_light/seq/edge_key_active",
                 "osq_light/sing/edge_key_active",
                 "osq_dark/fab/edge_key", "osq_dark/omni/edge_key", "osq_dark/seq/edge_key", "osq_dark/sing/edge_key",
                 "osq_dark/fab/edge_key_active", "osq_dark/omni/edge_key_active", "osq_dark/seq/edge_key_active",
                 "osq_dark/sing/edge_key_active",
                 "osq_light/fab/tooltip",
                 "osq_light/omni/tooltip", "osq_light/seq/tooltip",
                 "osq_dark/fab/card", "osq_dark/fab/card_dark", "osq_dark/fab/tooltip",
                 "osq_dark/fab/popup", "osq_dark/omni/card", "osq_dark/omni/card_dark",
                 "osq_dark/omni/tooltip", "osq_dark/omni/popup", "osq_dark/seq/card", "osq_dark/seq/card_dark",
                 "osq_dark/seq/tooltip", "osq_dark/seq/popup", "osq_dark/sing/card", "osq_dark/sing/card_dark",
                 "osq_dark/sing/tooltip", "osq_dark/sing/popup" -> new int[]{5, 3, 5, 7};
            default -> new int[4];
        };
    }
}
