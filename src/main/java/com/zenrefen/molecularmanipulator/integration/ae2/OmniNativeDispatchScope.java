/*
 * Keeps a thread-local record of which providers may receive a given pattern. open stores the
 * pattern and an identity set of approved providers. enterProvider, called inside that scope,
 * switches to a delivering context only when the same pattern object and an approved provider
 * match and no delivery is already underway; active reports whether the thread is inside such a
 * delivery. Every instance restores the context it saw at construction when closed, so scopes must
 * nest in try-with-resources order.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Immutable request identity carried exactly from native execution into one approved provider boundary. */
public final class OmniNativeDispatchScope implements AutoCloseable {
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();
    /**
     * Captured before the constructor replaces CURRENT, which is what lets close put the outer
     * scope back.
     */
    private final Context previous = CURRENT.get();

    private OmniNativeDispatchScope(Context context) {
        // A rejected enterProvider clears the context, so active() and any nested enterProvider
        // fail until this scope closes.
        if (context == null) CURRENT.remove();
        else CURRENT.set(context);
    }

    public static OmniNativeDispatchScope open(Object pattern, Collection<?> approvedProviders) {
        // Identity semantics: providers match by reference, not equals.
        Set<Object> providers = Collections.newSetFromMap(new IdentityHashMap<>());
        providers.addAll(approvedProviders);
        return new OmniNativeDispatchScope(new Context(pattern, providers, false));
    }

    public static OmniNativeDispatchScope enterProvider(Object provider, Object pattern) {
        Context current = CURRENT.get();
        boolean approved = current != null && !current.delivering && current.pattern == pattern
                && current.providers.contains(provider);
        return new OmniNativeDispatchScope(approved ? new Context(pattern, current.providers, true) : null);
    }

    public static boolean active() {
        Context current = CURRENT.get();
        return current != null && current.delivering;
    }

    @Override
    public void close() {
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }

    private record Context(Object pattern, Set<Object> providers, boolean delivering) {}
}
