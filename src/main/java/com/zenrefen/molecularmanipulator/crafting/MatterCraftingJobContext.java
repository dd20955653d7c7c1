/*
 * Tracks which crafting job the current thread works for and records job cancellations. open
 * installs a link supplier in a thread-local and returns a Scope that restores the previous
 * supplier on close, so scopes nest when closed in reverse order on the same thread. CPU logic
 * objects are read by reflection through a per-class cache of their link getter, their cpu or
 * cluster field and that owner's level accessor.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.networking.crafting.ICraftingLink;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

public final class MatterCraftingJobContext {
    private static final ThreadLocal<Supplier<ICraftingLink>> CURRENT = new ThreadLocal<>();
    /**
     * Computed once per logic class; a missing member makes ACCESS.get throw
     * IllegalStateException. The level accessor is looked up on the owner field's declared type,
     * not on the runtime class of its value.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            try {
                Method link = method(type, "getLastLink");
                Field owner;
                try {
                    owner = field(type, "cpu");
                } catch (NoSuchFieldException absent) {
                    owner = field(type, "cluster");
                }
                Method level;
                try {
                    level = method(owner.getType(), "getLevel");
                } catch (NoSuchMethodException absent) {
                    level = method(owner.getType(), "level");
                }
                return new Access(link, owner, level);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(
                        "Missing crafting job identity on " + type.getName(), error);
            }
        }
    };

    private MatterCraftingJobContext() {
    }

    public static Scope open(Supplier<ICraftingLink> link) {
        Supplier<ICraftingLink> previous = CURRENT.get();
        CURRENT.set(link);
        return new Scope(previous);
    }

    /**
     * The link is read each time the supplier is asked, so currentJobId sees the link the logic
     * holds at that moment rather than when the scope opened.
     */
    public static Scope openCpu(Object logic) {
        return open(() -> link(logic));
    }

    /**
     * Returns null when no scope is open on this thread, the supplier yields no link, or the link
     * has no ID.
     */
    public static UUID currentJobId() {
        Supplier<ICraftingLink> supplier = CURRENT.get();
        ICraftingLink link = supplier == null ? null : supplier.get();
        return link == null ? null : link.getCraftingID();
    }

    /**
     * Records the cancellation in the owner's level only when both a link and an owner are
     * present; reflection failures become IllegalStateException.
     */
    public static void markCanceled(Object logic) {
        try {
            Access access = ACCESS.get(logic.getClass());
            ICraftingLink link = (ICraftingLink) access.link.invoke(logic);
            Object owner = access.owner.get(logic);
            if (link != null && owner != null) {
                MolecularBatchCancellationData.markCanceled(
                        (Level) access.level.invoke(owner), link.getCraftingID());
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot record crafting job cancellation", error);
        }
    }

    private static ICraftingLink link(Object logic) {
        try {
            return (ICraftingLink) ACCESS.get(logic.getClass()).link.invoke(logic);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot identify crafting job", error);
        }
    }

    /**
     * Walks up the superclass chain for a declared no-argument method, so private members of
     * parents are found too, and makes it accessible.
     */
    private static Method method(Class<?> type, String name) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Same superclass walk as method, for fields.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private record Access(Method link, Field owner, Method level) {
    }

    public static final class Scope implements AutoCloseable {
        private final Supplier<ICraftingLink> previous;
        private boolean closed;

        private Scope(Supplier<ICraftingLink> previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing twice is harmless; a second restore could otherwise overwrite a supplier set
            // by a later scope.
            if (closed) return;
            closed = true;
            if (previous == null) {
                // Removing rather than storing null leaves no entry on the thread once the
                // outermost scope closes.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
