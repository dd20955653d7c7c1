// Stand-in for Minecraft's SharedSuggestionProvider: completes resource ids from what is typed.
package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** Offers each id whose full form or path starts with what is typed. */
    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        ids.filter(id -> id.toString().startsWith(typed) || id.getPath().startsWith(typed)).forEach(id -> builder.suggest(id.toString()));
        return builder.buildFuture();
    }
}
