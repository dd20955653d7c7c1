// Stand-in for NeoECOAE's ECOExactInventory: a crafting inventory holding amounts past a long, telling a listener of each change.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import appeng.api.stacks.AEKey;

public final class ECOExactInventory {
    private final Consumer<AEKey> listener;
    private final Map<AEKey, BigInteger> amounts = new LinkedHashMap<>();
    private boolean enabled;

    public ECOExactInventory(Consumer<AEKey> listener) {
        this.listener = listener;
    }

    /** A disabled inventory holds nothing. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) amounts.clear();
    }

    public void restore(Map<AEKey, BigInteger> restored) {
        if (!enabled) return;
        amounts.clear();
        restored.forEach((key, amount) -> {
            if (amount.signum() > 0) amounts.put(key, amount);
            listener.accept(key);
        });
    }

    public BigInteger amount(AEKey key) {
        return amounts.getOrDefault(key, BigInteger.ZERO);
    }
}
