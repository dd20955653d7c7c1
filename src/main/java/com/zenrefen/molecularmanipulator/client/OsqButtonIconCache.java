/*
 * Maps a button sprite path, an optional replacement base name and a tint to a sprite path, and
 * memoizes the answer per generation. `resolve` first drops all memo state when the generation
 * argument changes. It then tries a one-entry last-hit shortcut, then an access-ordered map capped
 * at 64 entries. Only on a miss does it rewrite the path and probe it with the caller's `exists`
 * predicate.
 */
package com.zenrefen.molecularmanipulator.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Small LRU for tinted/fallback button sprites, cleared when the generation changes. */
final class OsqButtonIconCache {
    /**
     * Captures the tint word and the number so that the base name before them can be replaced
     * while both are kept.
     */
    private static final Pattern NAME = Pattern.compile("/icons/[^/]+_(ink2|ink|mute|white|acc|dis|inv)_(\\d+)$");
    private static final Pattern TINT = Pattern.compile("_(ink2|ink|mute|white|acc|dis|inv)_(\\d+)$");
    /**
     * Matches the same suffix without capturing the number, so a replacement can put in the fixed
     * size 8.
     */
    private static final Pattern SIZE = Pattern.compile("_(ink2|ink|mute|white|acc|dis|inv)_\\d+$");

    private record Key(String original, String name, String tint) {}

    /**
     * Access order plus the size check evicts the least recently used entry once a 65th key is
     * inserted.
     */
    private final Map<Key, String> sprites = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, String> eldest) {
            return size() > 64;
        }
    };

    /**
     * A first call with any other generation clears the map and the shortcut.
     */
    private long generation = Long.MIN_VALUE;
    private Key lastKey;
    private String lastSprite;

    String resolve(long generation, String original, String name, String tint,
            Predicate<String> exists) {
        if (this.generation != generation) {
            this.generation = generation;
            sprites.clear();
            lastKey = null;
        }
        // Fields are compared directly, so no `Key` is allocated. `name` goes through
        // `Objects.equals` because it may be null.
        if (lastKey != null
                && lastKey.original().equals(original)
                && Objects.equals(lastKey.name(), name)
                && lastKey.tint().equals(tint)) {
            return lastSprite;
        }
        var key = new Key(original, name, tint);
        var sprite = sprites.get(key);
        if (sprite == null) {
            // Example: original "/icons/gear_ink_16", name "bolt", tint "acc" give renamed
            // "/icons/bolt_ink_16" and candidate "/icons/bolt_acc_16". If that does not exist,
            // "/icons/bolt_acc_8" is tried; if that is missing too, the renamed path is returned
            // untested.
            var renamed = name == null
                    ? original
                    : NAME.matcher(original).replaceAll("/icons/" + name + "_$1_$2");
            var candidate = TINT.matcher(renamed).replaceAll("_" + tint + "_$2");
            if (exists.test(candidate)) {
                sprite = candidate;
            } else {
                var fallback = SIZE.matcher(renamed).replaceAll("_" + tint + "_8");
                sprite = exists.test(fallback) ? fallback : renamed;
            }
            // Misses are cached too, so `exists` is not asked again for this key until the
            // generation changes or the entry is evicted.
            sprites.put(key, sprite);
        }
        lastKey = key;
        lastSprite = sprite;
        return sprite;
    }
}
