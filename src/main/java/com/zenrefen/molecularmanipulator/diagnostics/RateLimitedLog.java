/*
 * Passes slf4j warn and error calls through a window per message. admit decides whether a message
 * may be written and how many repeats to report, and withSuppressed appends that count. Windows
 * live in a shared concurrent map keyed by the raw message pattern, so calls that differ only in
 * their arguments count as one message.
 */
package com.zenrefen.molecularmanipulator.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warnings and errors from code that may fail on every tick. Each message pattern is written at
 * most once a minute; the next write counts the repeats it held back. Arguments fill "{}"
 * placeholders, and a trailing Throwable is logged with its stack trace.
 */
public final class RateLimitedLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("molecularmanipulator");
    private static final long INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1);
    /**
     * Entries are never removed, so one window exists per distinct pattern string for the life of
     * the process.
     */
    private static final Map<String, Window> WINDOWS = new ConcurrentHashMap<>();

    private RateLimitedLog() {
    }

    public static void warn(String message, Object... args) {
        long suppressed = admit(message);
        if (suppressed >= 0) LOGGER.warn(withSuppressed(message, suppressed), args);
    }

    public static void error(String message, Object... args) {
        long suppressed = admit(message);
        if (suppressed >= 0) LOGGER.error(withSuppressed(message, suppressed), args);
    }

    /**
     * Returns -1 when the pattern was written less than a minute ago, else the count of repeats
     * held back since its last write.
     */
    private static long admit(String message) {
        Window window = WINDOWS.computeIfAbsent(message, ignored -> new Window());
        long now = System.nanoTime();
        // Locking the window makes the check and the update one step, so two threads cannot both
        // be let through in the same minute.
        synchronized (window) {
            // written separates a fresh window, whose lastWrite of 0 means nothing, from one
            // already used.
            if (window.written && now - window.lastWrite < INTERVAL_NANOS) {
                window.suppressed++;
                return -1;
            }
            long suppressed = window.suppressed;
            window.written = true;
            window.lastWrite = now;
            window.suppressed = 0;
            return suppressed;
        }
    }

    private static String withSuppressed(String message, long suppressed) {
        return suppressed == 0 ? message : message + " (" + suppressed + " similar messages suppressed)";
    }

    private static final class Window {
        private long suppressed;
        private boolean written;
        private long lastWrite;
    }
}
