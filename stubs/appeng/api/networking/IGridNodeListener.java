// Stand-in for AE2's IGridNodeListener: told why a machine's node changed state.
package appeng.api.networking;

public interface IGridNodeListener {
    /**
     * There is no CHANNEL state here, unlike AE2's enum, which has one.
     */
    enum State {
        POWER, GRID_BOOT
    }

    @FunctionalInterface
    interface Listener {
        void onStateChanged(State reason);
    }
}
