package com.zenrefen.molecularmanipulator.recipelock;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local record of the player or machine that is currently acting.
 *
 * <p>The context holds the machine BlockEntity itself rather than a
 * world/position.
 */
public final class RecipeExecutionContext {
    /**
     * Holds either a Player or a BlockEntity. It is null when no scope is open on this thread.
     */
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    private RecipeExecutionContext() {}

    /** Marks a manual player interaction. */
    public static Scope open(Player player) { return openActor(player); }

    /** Marks an automated transfer released by a specific machine. */
    public static Scope open(BlockEntity machine) { return openActor(machine); }

    public static boolean active() { return CURRENT.get() != null; }

    @Nullable static Object actor() { return CURRENT.get(); }

    private static Scope openActor(Object actor) {
        // Remembers the outer actor so that nested scopes unwind correctly. Open scopes in
        // try-with-resources, so that close runs on every exit path.
        Scope scope = new Scope(CURRENT.get());
        CURRENT.set(actor);
        return scope;
    }

    public static final class Scope implements AutoCloseable {
        private final Object previous;

        private Scope(@Nullable Object previous) { this.previous = previous; }

        @Override
        public void close() {
            // The outermost close removes the entry instead of storing null, so the thread keeps
            // no value once every scope has closed.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
