// Stand-in for AE2's SlotSemantic: what a group of a menu's slots is for.
package appeng.menu;

public record SlotSemantic(String id) {
}
