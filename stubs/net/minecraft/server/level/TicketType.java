// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with how its values compare and when it expires.
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, Comparator<T> comparator, long timeout) {
    /** A ticket that lasts until it is removed. */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return create(name, comparator, 0);
    }

    /**
     * The lifespan is stored, but no ticket here ever expires by it.
     */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }
}
