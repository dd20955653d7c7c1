// Stand-in for Brigadier's SuggestionsBuilder: collects completions for what is typed from a start position.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** What is typed of the argument so far. */
    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) suggestions.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        // Keeps suggestions in the order added, duplicates included, unlike Brigadier, which sorts
        // and de-duplicates them when building.
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(suggestions)));
    }
}
