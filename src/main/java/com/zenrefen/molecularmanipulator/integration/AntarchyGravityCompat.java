/*
 * Reports whether the optional Antarchy mod currently controls an entity's gravity by calling
 * three static methods of its gravity API through method handles. The handles are looked up once,
 * on the first call, inside a holder class. If the class is absent or a method does not match, the
 * holder keeps null and queries answer false. A failure during a call is logged with rate limiting
 * and also answers false, except that JVM errors and ThreadDeath are rethrown.
 */
package com.zenrefen.molecularmanipulator.integration;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.Entity;

public final class AntarchyGravityCompat {
    private AntarchyGravityCompat() {}

    public static boolean controlsGravity(Entity entity) {
        Api api = ApiHolder.API;
        if (api == null) return false;
        try {
            // invokeExact needs the casts and the Entity argument to match each handle's type
            // exactly. The || short-circuits, so an inverted entity skips the other two calls.
            return (boolean) api.inverted.invokeExact(entity)
                    || (boolean) api.forced.invokeExact(entity)
                    || (int) api.remaining.invokeExact(entity) > 0;
        } catch (Throwable throwable) {
            if (throwable instanceof VirtualMachineError || throwable instanceof ThreadDeath) throw (Error) throwable;
            RateLimitedLog.warn("Unable to read Antarchy gravity state", throwable);
            return false;
        }
    }

    private record Api(MethodHandle inverted, MethodHandle forced, MethodHandle remaining) {}

    private static final class ApiHolder {
        /**
         * Class initialisation runs discover once, on first access, and caches even a null result,
         * so the lookup is never retried.
         */
        private static final Api API = discover();

        private static Api discover() {
            try {
                Class<?> api = Class.forName("com.craisinlord.antarchy.content.gravity.AntarchyGravityApi",
                        false, AntarchyGravityCompat.class.getClassLoader());
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodType entityBoolean = MethodType.methodType(boolean.class, Entity.class);
                return new Api(lookup.findStatic(api, "isGravityInverted", entityBoolean),
                        lookup.findStatic(api, "isGravityForced", entityBoolean),
                        lookup.findStatic(api, "getTransitionRemaining",
                                MethodType.methodType(int.class, Entity.class)));
            } catch (ClassNotFoundException unavailable) {
                // A missing class means the mod is not present, so this returns null silently,
                // unlike the logged failures below.
                return null;
            } catch (ReflectiveOperationException | LinkageError failure) {
                RateLimitedLog.warn("Unable to discover Antarchy gravity API", failure);
                return null;
            }
        }
    }
}
