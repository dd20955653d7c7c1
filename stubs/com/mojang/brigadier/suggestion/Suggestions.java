// Stand-in for Brigadier's Suggestions: the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain strings, unlike Brigadier's Suggestions, which holds Suggestion objects with text
 * ranges.
 */
public record Suggestions(List<String> list) {
}
