// Stand-in for AE2's CraftingJobStatusPacket: the status of a crafting job told to the player who asked for it.
package appeng.core.network.clientbound;

public final class CraftingJobStatusPacket {
    private CraftingJobStatusPacket() {
    }

    public enum Status {
        STARTED,
        CANCELLED,
        FINISHED
    }
}
