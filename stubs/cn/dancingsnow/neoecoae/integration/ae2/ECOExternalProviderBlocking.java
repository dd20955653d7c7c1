// Stand-in for NeoECOAE's ECOExternalProviderBlocking: whether a provider is set to block until its target is empty.
package cn.dancingsnow.neoecoae.integration.ae2;

import appeng.api.networking.crafting.ICraftingProvider;

public final class ECOExternalProviderBlocking {
    private ECOExternalProviderBlocking() {
    }

    /** Blocking is a setting of ECO's own provider screens; no provider on the stand-in host has it. */
    public static boolean isEnabled(ICraftingProvider provider) {
        return false;
    }
}
