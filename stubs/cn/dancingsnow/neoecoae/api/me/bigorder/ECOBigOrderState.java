// Stand-in for NeoECOAE's ECOBigOrderState: the stages of a big crafting order.
package cn.dancingsnow.neoecoae.api.me.bigorder;

public enum ECOBigOrderState {
    PLANNING,
    WAITING_MATERIALS,
    WAITING_CAPACITY,
    RUNNING_CHILD,
    COMPLETED,
    FAILED,
    CANCELLED;

    public boolean terminal() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }
}
