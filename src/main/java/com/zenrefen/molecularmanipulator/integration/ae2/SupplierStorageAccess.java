/*
 * Reads SupplierStorage's non-public getDelegate through a method handle that is resolved once
 * when the class loads. If the lookup fails, delegate returns null for every view. Unchecked
 * exceptions thrown by the call itself still propagate to the caller.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.storage.MEStorage;
import appeng.api.storage.SupplierStorage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.jetbrains.annotations.Nullable;

public final class SupplierStorageAccess {
    // Looked up once so the reflective lookup is not repeated; null when unavailable.
    @Nullable
    private static final MethodHandle DELEGATE = bind();

    private SupplierStorageAccess() {
    }

    @Nullable
    private static MethodHandle bind() {
        try {
            // privateLookupIn can refuse access under module rules; that failure is caught below
            // and leaves the handle null.
            var lookup = MethodHandles.privateLookupIn(SupplierStorage.class, MethodHandles.lookup());
            return lookup.findVirtual(SupplierStorage.class, "getDelegate", MethodType.methodType(MEStorage.class));
        } catch (ReflectiveOperationException | SecurityException unavailable) {
            return null;
        }
    }

    @Nullable
    public static MEStorage delegate(SupplierStorage view) {
        if (DELEGATE == null) {
            return null;
        }
        try {
            // invokeExact needs the argument and the cast to match the handle type
            // (SupplierStorage)MEStorage exactly.
            return (MEStorage) DELEGATE.invokeExact(view);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable unavailable) {
            return null;
        }
    }
}
