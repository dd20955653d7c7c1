/*
 * Reassembles chunked singularity collections into a list of item stacks on the receiving side.
 * accept expects the chunks of one generation in offset order, starting at 0. Once the buffered
 * items reach the announced total, they become the result of resources and the buffer is cleared.
 * Older generations, gaps, repeats and chunks after completion are refused with false.
 */
package com.zenrefen.molecularmanipulator.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SingularityCollectionState {
    /**
     * -1 is below every valid generation, since payloads reject negatives, so the first offset-0
     * chunk always starts a collection.
     */
    private long generation = -1L;
    private int total;
    private boolean complete;
    private final List<Item> pending = new ArrayList<>();
    private List<ItemStack> resources = List.of();

    public boolean accept(SingularityCollectionPayload chunk) {
        if (chunk.generation() < this.generation) {
            return false;
        }
        if (chunk.offset() == 0) {
            // A second offset-0 chunk of the current generation is refused, so a resend cannot
            // restart the assembly.
            if (chunk.generation() == this.generation) {
                return false;
            }
            this.generation = chunk.generation();
            this.total = chunk.total();
            this.complete = false;
            this.pending.clear();
        } else if (chunk.generation() != this.generation) {
            return false;
        }
        // The offset must equal the number of items already buffered; after a first chunk of 128
        // items, only offset 128 is accepted.
        if (this.complete || chunk.total() != this.total || chunk.offset() != this.pending.size()) {
            return false;
        }
        this.pending.addAll(chunk.items());
        if (this.pending.size() == this.total) {
            // Stacks that come out empty, such as air, are dropped, so resources can hold fewer
            // entries than total.
            this.resources = this.pending.stream()
                    .map(ItemStack::new)
                    .filter(stack -> !stack.isEmpty())
                    .toList();
            this.pending.clear();
            this.complete = true;
        }
        return true;
    }

    /**
     * Returns the last completed collection; while a newer generation is still being assembled,
     * the previous list stays visible.
     */
    public List<ItemStack> resources() {
        return this.resources;
    }
}
