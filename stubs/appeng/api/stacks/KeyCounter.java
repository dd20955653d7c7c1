// Stand-in for AE2's KeyCounter: amounts per key, grouped by primary key so that fuzzy lookups find every variant.
package appeng.api.stacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import appeng.api.config.FuzzyMode;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

public class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Reference2ObjectMap<Object, Object2LongLinkedOpenHashMap<AEKey>> lists = new Reference2ObjectLinkedOpenHashMap<>();

    private Object2LongLinkedOpenHashMap<AEKey> variants(AEKey key, boolean create) {
        Object2LongLinkedOpenHashMap<AEKey> variants = lists.get(key.getPrimaryKey());
        if (variants == null && create) {
            variants = new Object2LongLinkedOpenHashMap<>();
            lists.put(key.getPrimaryKey(), variants);
        }
        return variants;
    }

    public void add(AEKey key, long amount) {
        Object2LongLinkedOpenHashMap<AEKey> variants = variants(key, true);
        variants.put(key, variants.getLong(key) + amount);
    }

    public void remove(AEKey key, long amount) {
        add(key, -amount);
    }

    public void set(AEKey key, long amount) {
        variants(key, true).put(key, amount);
    }

    public long get(AEKey key) {
        Object2LongLinkedOpenHashMap<AEKey> variants = variants(key, false);
        return variants == null ? 0L : variants.getLong(key);
    }

    public long remove(AEKey key) {
        Object2LongLinkedOpenHashMap<AEKey> variants = variants(key, false);
        if (variants == null) return 0L;
        long removed = variants.removeLong(key);
        if (variants.isEmpty()) lists.remove(key.getPrimaryKey());
        return removed;
    }

    public void addAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) add(entry.getKey(), entry.getLongValue());
    }

    public void removeAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) remove(entry.getKey(), entry.getLongValue());
    }

    /** Sets every amount to zero, keeping the keys. */
    public void reset() {
        for (Object2LongLinkedOpenHashMap<AEKey> variants : lists.values()) {
            for (AEKey key : variants.keySet()) variants.put(key, 0L);
        }
    }

    public void clear() {
        lists.clear();
    }

    public void removeZeros() {
        Iterator<Object2LongLinkedOpenHashMap<AEKey>> groups = lists.values().iterator();
        while (groups.hasNext()) {
            Object2LongLinkedOpenHashMap<AEKey> variants = groups.next();
            variants.object2LongEntrySet().removeIf(entry -> entry.getLongValue() == 0L);
            if (variants.isEmpty()) groups.remove();
        }
    }

    public void removeEmptySubmaps() {
        lists.values().removeIf(Object2LongLinkedOpenHashMap::isEmpty);
    }

    public Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey key, FuzzyMode mode) {
        Object2LongLinkedOpenHashMap<AEKey> variants = variants(key, false);
        List<Object2LongMap.Entry<AEKey>> found = new ArrayList<>();
        if (variants == null) return found;
        for (Object2LongMap.Entry<AEKey> entry : variants.object2LongEntrySet()) {
            if (key.fuzzyEquals(entry.getKey(), mode)) found.add(entry);
        }
        return found;
    }

    public boolean isEmpty() {
        for (Object2LongLinkedOpenHashMap<AEKey> variants : lists.values()) if (!variants.isEmpty()) return false;
        return true;
    }

    public int size() {
        int size = 0;
        for (Object2LongLinkedOpenHashMap<AEKey> variants : lists.values()) size += variants.size();
        return size;
    }

    public Set<AEKey> keySet() {
        Set<AEKey> keys = new LinkedHashSet<>();
        for (Object2LongLinkedOpenHashMap<AEKey> variants : lists.values()) keys.addAll(variants.keySet());
        return keys;
    }

    public AEKey getFirstKey() {
        Object2LongMap.Entry<AEKey> entry = getFirstEntry();
        return entry == null ? null : entry.getKey();
    }

    public <T extends AEKey> T getFirstKey(Class<T> type) {
        for (AEKey key : keySet()) if (type.isInstance(key)) return type.cast(key);
        return null;
    }

    public Object2LongMap.Entry<AEKey> getFirstEntry() {
        Iterator<Object2LongMap.Entry<AEKey>> iterator = iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        List<Object2LongMap.Entry<AEKey>> entries = new ArrayList<>();
        for (Object2LongLinkedOpenHashMap<AEKey> variants : lists.values()) entries.addAll(variants.object2LongEntrySet());
        return entries.iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("KeyCounter{");
        for (Object2LongMap.Entry<AEKey> entry : this) builder.append(entry.getKey()).append('=').append(entry.getLongValue()).append(',');
        return builder.append('}').toString();
    }
}
