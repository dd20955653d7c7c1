// Stand-in for AE2's IPart: a part mounted on a side of a cable bus.
package appeng.api.parts;

public interface IPart {
    @org.jetbrains.annotations.Nullable
    appeng.api.networking.IGridNode getGridNode();
}
