// Stand-in for AE2's IGridConnection: a connection between two grid nodes.
package appeng.api.networking;

public interface IGridConnection {
    IGridNode getOtherSide(IGridNode node);

    /** Whether the connection joins adjacent blocks, rather than being made by a machine. */
    boolean isInWorld();

    void destroy();
}
