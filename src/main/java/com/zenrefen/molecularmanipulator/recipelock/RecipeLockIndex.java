/*
 * Builds a lookup from recipe id to the research requirements that gate it, and answers whether a
 * set of granted research nodes unlocks a recipe. compile walks the loaded recipes, sets lock
 * declarations aside, skips research-node recipes, and records each other recipe's type and object
 * identity; it also adds a fixed Name Press entry as an AE2 inscriber recipe. build then tests
 * every lock's selector against every known id and attaches the lock to each id that matches. A
 * recipe matched by several locks must satisfy each of them, and the index cannot be changed once
 * constructed.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodeRecipe;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/** Immutable recipe-id to research-requirement lookup. */
final class RecipeLockIndex {
    /**
     * With any true, one listed node in the grants is enough; with any false, every node is
     * needed. For nodes {a, b} and grants {b}, that gives true and false. When valid is false,
     * satisfied returns false for every grant set, so the recipe stays locked.
     */
    record Requirement(Set<ResourceLocation> nodes, boolean any, boolean valid) {
        /**
         * Set.copyOf makes the set unmodifiable and throws on null elements.
         */
        Requirement { nodes = Set.copyOf(nodes); }

        boolean satisfied(Set<ResourceLocation> grants) {
            return valid && (any ? nodes.stream().anyMatch(grants::contains)
                                 : grants.containsAll(nodes));
        }
    }

    private final Map<ResourceLocation, List<Requirement>> requirements;
    /**
     * Keyed by object identity, so idOf finds only the exact recipe instances seen in compile, not
     * recipes that are merely equal to them.
     */
    private final Map<Recipe<?>, ResourceLocation> identities;

    /**
     * Copies each rule list and both maps, so later edits to the caller's collections cannot reach
     * the index.
     */
    private RecipeLockIndex(Map<ResourceLocation, List<Requirement>> requirements,
                            Map<Recipe<?>, ResourceLocation> identities) {
        var immutable = new HashMap<ResourceLocation, List<Requirement>>();
        requirements.forEach((id, rules) -> immutable.put(id, List.copyOf(rules)));
        this.requirements = Map.copyOf(immutable);
        this.identities = Collections.unmodifiableMap(new IdentityHashMap<>(identities));
    }

    boolean hasRules() { return !requirements.isEmpty(); }

    /**
     * True once any lock matched the id, including locks whose nodes are invalid.
     */
    boolean locked(ResourceLocation id) { return requirements.containsKey(id); }

    /**
     * Returns null for recipes never passed through compile, and for every recipe in an index made
     * by build alone.
     */
    @Nullable ResourceLocation idOf(Recipe<?> recipe) { return identities.get(recipe); }

    /**
     * An id with no locks yields an empty list.
     */
    List<RecipeLocks.ResearchRequirement> requirements(ResourceLocation id) {
        return requirements.getOrDefault(id, List.of()).stream()
                .map(rule -> new RecipeLocks.ResearchRequirement(rule.nodes(), rule.any(), rule.valid()))
                .toList();
    }

    /**
     * Ids without locks have no rules, so they pass; otherwise every rule must be satisfied.
     */
    boolean allowed(ResourceLocation id, Set<ResourceLocation> grants) {
        for (Requirement rule : requirements.getOrDefault(id, List.of())) {
            if (!rule.satisfied(grants)) return false;
        }
        return true;
    }

    static RecipeLockIndex compile(Collection<RecipeHolder<?>> recipes,
                                   StarResearchNodes.Catalog nodes) {
        Map<ResourceLocation, ResourceLocation> recipeTypes = new LinkedHashMap<>();
        List<RecipeHolder<RecipeLockRecipe>> declarations = new ArrayList<>();
        Map<Recipe<?>, ResourceLocation> identities = new IdentityHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            // Re-wraps the holder so it carries the narrowed RecipeLockRecipe type that build
            // expects.
            if (holder.value() instanceof RecipeLockRecipe lock) {
                declarations.add(new RecipeHolder<>(holder.id(), lock));
                continue;
            }
            // Research-node recipes can neither be locked nor resolved through idOf.
            if (holder.value() instanceof StarResearchNodeRecipe) continue;
            recipeTypes.put(holder.id(),
                    BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType()));
            identities.put(holder.value(), holder.id());
        }
        // Include the Name Press recipe as an AE2 inscriber recipe so
        // id/type/namespace selectors can lock it.
        recipeTypes.put(RecipeLocks.NAME_PRESS_RECIPE,
                ResourceLocation.parse("ae2:inscriber"));
        // Valid nodes are the catalog's nodes minus those it reports errors for.
        Set<ResourceLocation> valid = new HashSet<>(nodes.nodes().keySet());
        valid.removeAll(nodes.errors().keySet());
        RecipeLockIndex built = build(recipeTypes, declarations, valid);
        // build returns an index with no identities, so only its requirements are kept and the
        // identities gathered above are attached here.
        return new RecipeLockIndex(built.requirements, identities);
    }

    static RecipeLockIndex build(Map<ResourceLocation, ResourceLocation> recipeTypes,
                                 List<RecipeHolder<RecipeLockRecipe>> declarations,
                                 Set<ResourceLocation> validNodes) {
        Map<ResourceLocation, List<Requirement>> result = new LinkedHashMap<>();
        int invalid = 0;
        int unmatched = 0;
        List<ResourceLocation> invalidExamples = new ArrayList<>();
        List<ResourceLocation> unmatchedExamples = new ArrayList<>();
        for (RecipeHolder<RecipeLockRecipe> holder : declarations) {
            RecipeLockRecipe rule = holder.value();
            String error = rule.error();
            // A single malformed declaration aborts the whole build rather than being skipped.
            if (error != null) {
                throw new IllegalArgumentException(
                        "Invalid recipe lock " + holder.id() + ": " + error);
            }
            // Invalid locks are still attached below, so recipes they match stay locked with no
            // grant able to open them.
            boolean valid = validNodes.containsAll(rule.requires());
            if (!valid) {
                invalid++;
                if (invalidExamples.size() < 3) invalidExamples.add(holder.id());
            }
            var requirement = new Requirement(new HashSet<>(rule.requires()),
                    "any".equals(rule.mode()), valid);

            var selector = rule.match();
            List<Pattern> patterns = selector.recipeIdRegex().stream()
                    .map(Pattern::compile)
                    .toList();
            // Explicit recipe_ids join the candidates even when no loaded recipe has that id; such
            // an id has no type, so a lock that also filters on recipe_types does not match it.
            Set<ResourceLocation> candidates = new HashSet<>(recipeTypes.keySet());
            candidates.addAll(selector.recipeIds());
            int matched = 0;
            for (ResourceLocation id : candidates) {
                if (!matches(selector, patterns, id, recipeTypes.get(id))) continue;
                result.computeIfAbsent(id, ignored -> new ArrayList<>()).add(requirement);
                matched++;
            }
            // Each declaration that attaches to no id counts once, and the warning shows at most
            // three examples.
            if (matched == 0) {
                unmatched++;
                if (unmatchedExamples.size() < 3) unmatchedExamples.add(holder.id());
            }
        }
        if (invalid > 0) {
            RateLimitedLog.warn(
                    "{} recipe locks reference missing or invalid research nodes; "
                            + "matching recipes stay locked. Examples: {}",
                    invalid, invalidExamples);
        }
        if (unmatched > 0) {
            RateLimitedLog.warn(
                    "{} recipe locks match no loaded recipes. Examples: {}",
                    unmatched, unmatchedExamples);
        }
        return new RecipeLockIndex(result, Map.of());
    }

    /**
     * Every condition must hold, and an empty criterion list places no restriction. An exclusion
     * always wins, and a regex must match the whole "namespace:path" string. For example, with
     * namespaces [ae2] and exclude_ids [ae2:x], ae2:y matches, while ae2:x and minecraft:z do not.
     */
    private static boolean matches(RecipeLockRecipe.Selector selector,
                                   List<Pattern> patterns,
                                   ResourceLocation id, @Nullable ResourceLocation type) {
        return !selector.excludeIds().contains(id)
                && (selector.recipeIds().isEmpty() || selector.recipeIds().contains(id))
                && (patterns.isEmpty() || patterns.stream()
                        .anyMatch(pattern -> pattern.matcher(id.toString()).matches()))
                && (selector.recipeTypes().isEmpty() || type != null
                        && selector.recipeTypes().contains(type))
                && (selector.namespaces().isEmpty()
                        || selector.namespaces().contains(id.getNamespace()));
    }
}
