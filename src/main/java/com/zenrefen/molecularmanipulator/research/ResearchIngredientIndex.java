/*
 * Works out, for each stored AE item key, which ingredient rows it can satisfy. The constructor
 * splits rows into plain ones, indexed by Item, and custom or non-simple ones, which are tested
 * per stack. candidateStock and indexStock build a stock view shared across several indexes. The
 * matches overloads turn that stock into a map from each key to a BitSet of its rows, using
 * addMatches.
 */
package com.zenrefen.molecularmanipulator.research;

import appeng.api.config.FuzzyMode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;

/** Groups accepted ingredient rows by the exact Item each row contains. */
final class ResearchIngredientIndex {
    private final List<MatterResearchRecipe.Cost> costs;
    private final Set<Item> candidateItems = new LinkedHashSet<>();
    private final Map<Item, BitSet> ordinary = new HashMap<>();
    private final List<Integer> custom = new ArrayList<>();

    ResearchIngredientIndex(List<MatterResearchRecipe.Cost> costs) {
        this.costs = costs;
        for (var row = 0; row < costs.size(); row++) {
            var ingredient = costs.get(row).ingredient();
            // Custom or non-simple rows go to the per-stack list but still add their example Items
            // to the candidates, so stock for them is fetched. A row with no non-empty examples
            // adds no candidate at all.
            var testStack = ingredient.isCustom() || !ingredient.isSimple();
            if (testStack) custom.add(row);
            for (var example : ingredient.getItems()) {
                if (example.isEmpty()) continue;
                var item = example.getItem();
                candidateItems.add(item);
                if (!testStack)
                    ordinary.computeIfAbsent(item, ignored -> new BitSet()).set(row);
            }
        }
    }

    static Map<AEItemKey, Long> candidateStock(KeyCounter inventory, List<ResearchIngredientIndex> requirements) {
        var items = new LinkedHashSet<Item>();
        requirements.forEach(matcher -> items.addAll(matcher.candidateItems));
        var stock = new LinkedHashMap<AEItemKey, Long>();
        for (var item : items) {
            var template = AEItemKey.of(item);
            if (template == null) continue;
            // Each candidate Item from every index is looked up fuzzily, so stored variants of it
            // are collected; keys with a zero count are dropped.
            for (var entry : inventory.findFuzzy(template, FuzzyMode.IGNORE_ALL)) {
                if (entry.getKey() instanceof AEItemKey key && entry.getLongValue() > 0)
                    stock.put(key, entry.getLongValue());
            }
        }
        return stock;
    }

    static Map<Item, List<AEItemKey>> indexStock(Map<AEItemKey, Long> stock) {
        var indexed = new HashMap<Item, List<AEItemKey>>();
        stock.forEach((key, amount) -> {
            if (amount > 0) indexed.computeIfAbsent(key.getItem(), ignored -> new ArrayList<>()).add(key);
        });
        return indexed;
    }

    Map<AEItemKey, BitSet> matches(Map<AEItemKey, Long> stock, Map<Item, List<AEItemKey>> indexed) {
        var result = new LinkedHashMap<AEItemKey, BitSet>();
        for (var item : candidateItems) {
            for (var key : indexed.getOrDefault(item, List.of())) {
                // The amount is read from stock rather than from the index, so a key that was
                // indexed while positive but is now zero gets skipped.
                if (stock.getOrDefault(key, 0L) > 0) addMatches(result, key);
            }
        }
        return result;
    }

    /**
     * Scans every stocked key, not only candidate Items, so custom rows can also match keys
     * outside candidateItems.
     */
    Map<AEItemKey, BitSet> matches(Map<AEItemKey, Long> stock) {
        var result = new LinkedHashMap<AEItemKey, BitSet>();
        for (var entry : stock.entrySet())
            if (entry.getValue() > 0) addMatches(result, entry.getKey());
        return result;
    }

    /** Custom ingredient rows are tested against the stack, since variants of one Item may match different rows. */
    private void addMatches(Map<AEItemKey, BitSet> result, AEItemKey key) {
        var rows = ordinary.get(key.getItem());
        if (custom.isEmpty()) {
            // With no custom rows, the index's own BitSet is put into the result, so callers must
            // not modify it.
            if (rows != null) result.put(key, rows);
            return;
        }
        // Cloning keeps custom bits out of the shared index. For example, if row 0 is plain iron
        // and row 1 is a custom row matching this stack, the key gets {0, 1} while the index still
        // holds {0}.
        var accepted = rows == null ? new BitSet() : (BitSet) rows.clone();
        var stack = key.toStack();
        var iterator = custom.iterator();
        while (iterator.hasNext()) {
            var row = iterator.next();
            if (costs.get(row).ingredient().test(stack)) accepted.set(row);
        }
        if (!accepted.isEmpty()) result.put(key, accepted);
    }
}
