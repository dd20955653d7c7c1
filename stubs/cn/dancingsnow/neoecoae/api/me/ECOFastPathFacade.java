// Stand-in for NeoECOAE's ECOFastPathFacade: the fast-path contract of its crafting CPUs; here only the energy reservation the mod returns.
package cn.dancingsnow.neoecoae.api.me;

public final class ECOFastPathFacade {
    private ECOFastPathFacade() {
    }

    /** Energy set aside for one dispatch: committed once it is spent, or refunded. */
    public interface Reservation {
        void commit();

        void refund();
    }
}
