/*
 * Turns a recipe's research requirements into tooltip lines and holds them for the current thread
 * while that recipe is shown. recipeContext collects requirements by recipe id and by recipe
 * object, renders them with lines and stores the result in a ThreadLocal. appendCurrentRecipe
 * feeds those lines to a tooltip. Closing the returned Scope restores whatever was stored before,
 * so nested scopes must be closed in reverse order, as try-with-resources does.
 */
package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.recipelock.RecipeLocks;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodeRecipe;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

public final class RecipeLockTooltips {
    private static final String KEY = "tooltip.molecularmanipulator.recipe_lock.";
    private static final ThreadLocal<List<Component>> CURRENT_RECIPE = new ThreadLocal<>();

    private RecipeLockTooltips() {
    }

    /**
     * Each requirement becomes one clause: its node titles are sorted by node id and joined with
     * "or" when any() is set, otherwise with "and". The clauses are then joined with "and" under
     * the gold "requires" line. A red "invalid" line follows if any requirement is not valid. An
     * empty input gives an empty list.
     */
    static List<Component> lines(
            List<RecipeLocks.ResearchRequirement> requirements,
            Map<ResourceLocation, StarResearchNodeRecipe> definitions
    ) {
        if (requirements.isEmpty()) {
            return List.of();
        }
        List<Component> clauses = new ArrayList<>();
        for (RecipeLocks.ResearchRequirement requirement : requirements) {
            List<Component> titles = requirement.nodes().stream()
                    .sorted()
                    .map(id -> {
                        var recipe = definitions.get(id);
                        // A node with no definition, or with a blank title, falls back to its raw
                        // id as literal text.
                        return recipe == null || recipe.title().isBlank()
                                ? (Component) Component.literal(id.toString())
                                : Component.translatable(recipe.title());
                    })
                    .toList();
            Component clause = join(titles, requirement.any() ? "or" : "and");
            // Grouping applies only when there are several clauses and this one has several
            // titles. For example, [A or B] and [C] wraps only "A or B", and a single requirement
            // is never wrapped.
            if (requirements.size() > 1 && titles.size() > 1) {
                clause = Component.translatable(KEY + "group", clause);
            }
            clauses.add(clause);
        }
        List<Component> result = new ArrayList<>();
        result.add(Component.translatable(KEY + "requires", join(clauses, "and")).withStyle(ChatFormatting.GOLD));
        if (requirements.stream().anyMatch(requirement -> !requirement.valid())) {
            result.add(Component.translatable(KEY + "invalid").withStyle(ChatFormatting.RED));
        }
        return List.copyOf(result);
    }

    /** Joins the values with the translated conjunction placed between them. */
    private static Component join(List<Component> values, String conjunction) {
        MutableComponent result = Component.empty();
        for (Component value : values) {
            // An empty sibling list means nothing has been appended yet, so the conjunction goes
            // before every value but the first. For example, [A, B, C] becomes A, and, B, and, C.
            if (!result.getSiblings().isEmpty()) {
                result.append(Component.translatable(KEY + conjunction));
            }
            result.append(value);
        }
        return result;
    }

    /** Sets this thread's lock lines for one recipe until the returned scope is closed. */
    public static Scope recipeContext(@Nullable ResourceLocation id, Object recipe) {
        // The previous value is captured before it is overwritten so that Scope.close can put it
        // back.
        List<Component> previous = CURRENT_RECIPE.get();
        ClientLevel level = Minecraft.getInstance().level;
        var requirements = new ArrayList<RecipeLocks.ResearchRequirement>();
        if (level != null) {
            if (id != null) {
                requirements.addAll(RecipeLocks.requirements(level, id));
            }
            if (recipe instanceof RecipeHolder<?> holder) {
                requirements.addAll(RecipeLocks.requirements(level, holder));
            } else if (recipe instanceof Recipe<?> value) {
                requirements.addAll(RecipeLocks.requirements(level, value));
            }
        }
        // Without a level, the stored list is empty. distinct drops equal requirements that are
        // found by both the id lookup and the recipe lookup.
        CURRENT_RECIPE.set(level == null ? List.of() : lines(
                requirements.stream().distinct().toList(), StarResearchNodes.nodes(level)));
        return new Scope(previous);
    }

    public static void appendCurrentRecipe(Consumer<Component> tooltip) {
        List<Component> lines = CURRENT_RECIPE.get();
        // The value is null when no scope is open on this thread, and nothing is appended then.
        if (lines != null) lines.forEach(tooltip);
    }

    public record Scope(@Nullable List<Component> previous) implements AutoCloseable {
        @Override
        public void close() {
            // A null previous value means this was the outermost scope, so the thread-local is
            // removed rather than left holding a value.
            if (previous == null) CURRENT_RECIPE.remove();
            else CURRENT_RECIPE.set(previous);
        }
    }
}
