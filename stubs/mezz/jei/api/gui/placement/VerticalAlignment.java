// Stand-in for JEI's VerticalAlignment: where text sits down its area.
package mezz.jei.api.gui.placement;

public enum VerticalAlignment {
    TOP,
    CENTER,
    BOTTOM
}
