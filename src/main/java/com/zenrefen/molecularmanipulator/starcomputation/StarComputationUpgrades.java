/*
 * Decides whether a star computation engine core may move to each upgrade level from 1 to 9, using
 * the StarComputationUpgradeRecipe entries in the recipe manager. Recipes are grouped by level,
 * and a level counts only when it has exactly one error-free recipe. A recursive evaluator walks
 * each recipe's condition tree into a flat list of indented rows, handing leaf conditions to a
 * Resolver. The live resolver reads the world: anchor counts, FTB Quests progress, AE2 grid
 * machines, research wells and unlocked nodes. It caches its snapshots and assembly plan per
 * instance. The catalog combines these into nine entries for display, and on the client side it
 * yields only server-only or empty results.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;
import com.zenrefen.molecularmanipulator.blockentity.AssemblerMatrixMolecularCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarOrreryAutoAssembly;
import com.zenrefen.molecularmanipulator.blockentity.StarSeaCalculationMainframeBlockEntity;
import com.zenrefen.molecularmanipulator.integration.FtbQuestsProgress;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.research.MatterResearchApi;
import com.zenrefen.molecularmanipulator.research.MatterResearchRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class StarComputationUpgrades {
    /**
     * Pairs a recipe's id with its decoded recipe; both must be non-null.
     */
    public record Rule(ResourceLocation id, StarComputationUpgradeRecipe recipe) {
        public Rule {
            Objects.requireNonNull(id); Objects.requireNonNull(recipe);
        }
    }

    /**
     * The rows are copied into an immutable list, so the mutable list used while building them can
     * be reused or changed without affecting the result.
     */
    public record Evaluation(boolean passed, List<StarComputationUpgradeCatalog.Row> rows) {
        public Evaluation { rows = List.copyOf(rows); }
    }

    /**
     * Prepended by text() to every key, so a short key such as row.anchors becomes a full
     * translation key.
     */
    private static final String PREFIX = "gui.molecularmanipulator.star_computation.upgrade.";

    private StarComputationUpgrades() {}

    /**
     * Convenience entry that reads the recipe manager from the level; the result is null under the
     * same rules as the manager overload.
     */
    @Nullable
    public static Rule rule(Level level, int targetLevel) {
        return rule(level.getRecipeManager(), targetLevel);
    }

    @Nullable
    static Rule rule(RecipeManager manager, int targetLevel) {
        // Levels outside 1 to 9 never have a rule. Within range, a level with zero or several
        // recipes yields null, and so does a single recipe that reports an error. For example, two
        // recipes both declaring level 5 give null for level 5.
        if (targetLevel < 1 || targetLevel > 9) return null;
        List<Rule> candidates = rules(manager).getOrDefault(targetLevel, List.of());
        // Only a single, valid recipe per level counts as a rule
        return candidates.size() == 1 && candidates.getFirst().recipe.error() == null ? candidates.getFirst() : null;
    }

    /**
     * Groups every StarComputationUpgradeRecipe by its declared level, in the manager's iteration
     * order, and skips other recipe types. Duplicates are kept so callers can tell a conflict
     * apart from an unconfigured level. A null manager gives an empty map.
     */
    private static Map<Integer, List<Rule>> rules(@Nullable RecipeManager manager) {
        LinkedHashMap<Integer, List<Rule>> result = new LinkedHashMap<>();
        if (manager == null) return result;
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            if (!(holder.value() instanceof StarComputationUpgradeRecipe recipe)) continue;
            result.computeIfAbsent(recipe.level(), ignored -> new ArrayList<>()).add(new Rule(holder.id(), recipe));
        }
        return result;
    }

    /**
     * Evaluates without a player, so the assembly plan is computed for a null player.
     */
    public static Evaluation evaluate(StarComputationEngineCoreBlockEntity core, Rule rule) {
        return evaluate(core, rule, null);
    }

    /**
     * Rejects a recipe with an error first. With no level, or on the client, it returns one
     * failing server-only row. Otherwise it evaluates the condition tree against a live resolver.
     */
    public static Evaluation evaluate(StarComputationEngineCoreBlockEntity core, Rule rule, @Nullable ServerPlayer player) {
        String error = rule.recipe.error();
        if (error != null) return invalid(error);
        if (core.getLevel() == null || core.getLevel().isClientSide()) {
            return new Evaluation(false, List.of(new StarComputationUpgradeCatalog.Row(0, false,
                    text("row.server_only"), List.of(text("server_only")))));
        }
        // This path computes a fresh plan through StarOrreryAutoAssembly.plan, while catalog uses
        // a shared preview function; each resolver invokes whichever function it is given lazily,
        // at most once.
        return evaluate(rule.recipe.conditions(), new LiveResolver(core, rule.recipe.level(),
                rule.recipe.autoBuild(), player, target -> StarOrreryAutoAssembly.plan(core, target, player)));
    }

    public static StarComputationUpgradeCatalog catalog(StarComputationEngineCoreBlockEntity core) {
        return catalog(core, null);
    }

    /**
     * Builds the nine-entry view. Levels 1 to 3 are rebuilt here as anchor-only checks, and every
     * auto-build entry is then checked for materials and placement space.
     */
    public static StarComputationUpgradeCatalog catalog(StarComputationEngineCoreBlockEntity core, @Nullable ServerPlayer player) {
        var level = core.getLevel();
        if (level == null || level.isClientSide()) return StarComputationUpgradeCatalog.EMPTY;
        var resolvers = new LinkedHashMap<Integer, LiveResolver>();
        // One preview function is shared by every resolver created below; each resolver applies it
        // to its own target level and caches the plan.
        var preview = StarOrreryAutoAssembly.preview(core, player);
        // The evaluator records each rule's resolver under its level, so the auto-build pass below
        // reuses that resolver's cached plan instead of planning again.
        var definitions = catalog(level.getRecipeManager(), rule -> {
            LiveResolver ruleResolver = new LiveResolver(core, rule.recipe.level(), rule.recipe.autoBuild(), player, preview);
            resolvers.put(rule.recipe.level(), ruleResolver);
            return evaluate(rule.recipe.conditions(), ruleResolver);
        });
        // The delegated catalog always returns nine entries in level order, so index target minus
        // one is that level's entry.
        ArrayList<StarComputationUpgradeCatalog.Entry> entries = new ArrayList<>(definitions.entries());
        for (int target = 1; target <= 9; target++) {
            var entry = entries.get(target - 1);
            if (target <= 3) {
                // The first levels only need the anchors required by the assembly plan
                LiveResolver resolver = new LiveResolver(core, target, true, player, preview);
                resolvers.put(target, resolver);
                var plan = resolver.assemblyPlan();
                ArrayList<StarComputationUpgradeRecipe.Target> targets = new ArrayList<>();
                // Only tiers the plan actually requires become targets. Each tier number is turned
                // into the id that anchor() maps back to the same tier.
                for (var supply : plan.supplies()) {
                    if (supply.required() > 0) {
                        targets.add(new StarComputationUpgradeRecipe.Target(anchorTierId(supply.tier()), supply.required(), ""));
                    }
                }
                // The condition is an anchors leaf with no children, match mode all and required
                // 1, so every listed tier must reach its required count.
                var conditions = new StarComputationUpgradeRecipe.Condition("anchors", List.of(), targets, "all",
                        1, true, true, "");
                var evaluation = evaluate(conditions, resolver);
                // Levels 1 to 3 are marked configured and auto-built, with energy 0 and aePerTick
                // 1, matching automatic().
                entry = new StarComputationUpgradeCatalog.Entry(target, true, 0, 1,
                        evaluation.passed(), evaluation.rows(), true);
            }
            if (entry.autoBuild()) {
                var plan = resolvers.get(target).assemblyPlan();
                // Materials suffice when each tier's available count covers what still has to be
                // placed. For example, required 4, placed 1 and available 3 passes (3 ≥ 3), but
                // available 2 fails.
                boolean materials = plan.supplies().stream().allMatch(planSupply ->
                        planSupply.available() >= planSupply.required() - planSupply.placed());
                ArrayList<StarComputationUpgradeCatalog.Row> rows = new ArrayList<>(entry.rows());
                // The material warning is added only when no row already uses the anchors title,
                // which avoids a duplicate row for levels whose condition rows already include
                // one.
                if (!materials && !containsAnchorsRow(rows)) {
                    rows.add(new StarComputationUpgradeCatalog.Row(0, false,
                            text("row.anchors"), List.of(text("status.anchor_materials"))));
                }
                // A non-null blocked value is a status key suffix naming why the anchors cannot be
                // placed.
                if (plan.blocked() != null) {
                    rows.add(new StarComputationUpgradeCatalog.Row(0, false,
                            text("anchor_space_title"), List.of(text("status." + plan.blocked()))));
                }
                // Keeps the configuration, energy and AE cost, but passes only when the
                // conditions, materials and placement space all pass.
                entry = new StarComputationUpgradeCatalog.Entry(target, entry.configured(), entry.energy(),
                        entry.aePerTick(), entry.conditionsMet() && materials && plan.blocked() == null,
                        rows, true);
            }
            entries.set(target - 1, entry);
        }
        return new StarComputationUpgradeCatalog(entries);
    }

    /**
     * Compares row titles by component equality, so only a title built by text("row.anchors") with
     * no arguments matches.
     */
    private static boolean containsAnchorsRow(List<StarComputationUpgradeCatalog.Row> rows) {
        return rows.stream().anyMatch(row -> row.text().equals(text("row.anchors")));
    }

    /**
     * Tiers 0 and 1 have their own ids, and any other tier becomes terminal; anchor() performs the
     * reverse mapping.
     */
    private static String anchorTierId(int tier) {
        return switch (tier) {
            case 0 -> "reference";
            case 1 -> "quantum";
            default -> "terminal";
        };
    }

    /**
     * Takes the evaluation step as a function, so this overload needs only the recipe manager, and
     * the live overload supplies world-backed evaluation. The result always has exactly nine
     * entries.
     */
    static StarComputationUpgradeCatalog catalog(@Nullable RecipeManager manager, Function<Rule, Evaluation> evaluator) {
        Map<Integer, List<Rule>> definitions = rules(manager);
        ArrayList<StarComputationUpgradeCatalog.Entry> entries = new ArrayList<>(9);
        for (int level = 1; level <= 9; level++) {
            // Levels 1 to 3 never consult recipes here; the live catalog replaces these
            // placeholders afterwards.
            if (level <= 3) { entries.add(automatic(level)); continue; }
            List<Rule> candidates = definitions.getOrDefault(level, List.of());
            // No recipe gives an unconfigured entry and several give a conflict entry, with the
            // level number passed into both translations.
            if (candidates.size() != 1) {
                entries.add(new StarComputationUpgradeCatalog.Entry(level, false, 0, 0, false, List.of(
                        new StarComputationUpgradeCatalog.Row(0, false, text(candidates.isEmpty() ? "row.unconfigured"
                                : "row.conflict", level), List.of(text(candidates.isEmpty() ? "unconfigured" : "conflict", level))))));
                continue;
            }
            var rule = candidates.getFirst();
            String error = rule.recipe.error();
            // A recipe with an error is reported as unconfigured with the invalid rows, and the
            // evaluator is not called for it.
            if (error != null) {
                entries.add(new StarComputationUpgradeCatalog.Entry(level, false, 0, 0, false, invalid(error).rows()));
                continue;
            }
            // The evaluator runs only for a level with exactly one valid recipe, so the live
            // evaluator records resolvers only for those levels.
            var evaluation = evaluator.apply(rule);
            entries.add(new StarComputationUpgradeCatalog.Entry(level, true, rule.recipe.energy(),
                    rule.recipe.aePerTick(), evaluation.passed(), evaluation.rows(), rule.recipe.autoBuild()));
        }
        return new StarComputationUpgradeCatalog(entries);
    }

    /**
     * A passing, configured entry with energy 0 and aePerTick 1 and one passing automatic row.
     */
    static StarComputationUpgradeCatalog.Entry automatic(int level) {
        return new StarComputationUpgradeCatalog.Entry(level, true, 0, 1, true, List.of(
                new StarComputationUpgradeCatalog.Row(0, true, text("row.automatic"), List.of(text("automatic")))));
    }

    static Component text(String key, Object... arguments) {
        // The arguments are cloned so the caller's array is left unchanged when arguments are
        // replaced.
        Object[] normalized = arguments.clone();
        // Components that collapse to plain text are passed on as strings
        for (int index = 0; index < normalized.length; index++) {
            // Replacing collapsible components with their strings makes a literal component
            // argument and the same plain string produce equal translatable components.
            if (normalized[index] instanceof Component component) {
                String literal = component.tryCollapseToString();
                if (literal != null) normalized[index] = literal;
            }
        }
        return Component.translatable(PREFIX + key, normalized);
    }

    /**
     * Produces one failing depth-0 row with the generic invalid title and detail text.
     */
    private static Evaluation invalid(String reason) {
        return new Evaluation(false, List.of(new StarComputationUpgradeCatalog.Row(0, false,
                text("row.invalid"), List.of(text("detail.invalid")))));
    }

    /**
     * Progress of one target. When available is false the target can never be met, and reason
     * explains why; count is the current value compared against the target's count. Details are
     * copied into an immutable list.
     */
    record TargetProgress(boolean available, int count, Component name, Component reason, List<Component> details) {
        TargetProgress {
            details = List.copyOf(details);
        }

        TargetProgress(boolean available, int count, Component name, Component reason) {
            this(available, count, name, reason, List.of());
        }

        /**
         * Both availability and count matter: count 3 against a target of 2 is met, but an
         * unavailable target with count 5 is not.
         */
        boolean met(StarComputationUpgradeRecipe.Target target) { return available && count >= target.count(); }
        /**
         * Copies every field except the count; research uses it to apply per-machine counts to
         * shared definitions.
         */
        TargetProgress withCount(int value) { return new TargetProgress(available, value, name, reason, details); }
    }

    /**
     * The optional reason is attached both to each target row and to the condition's summary row.
     */
    record LeafResult(boolean passed, List<TargetProgress> targets, @Nullable Component reason) {
        LeafResult { targets = List.copyOf(targets); }
        @Nullable public Component reason() { return reason; }
    }

    /**
     * Resolves only leaf conditions; group conditions are handled by the recursive evaluator and
     * never reach it.
     */
    interface Resolver { LeafResult resolve(StarComputationUpgradeRecipe.Condition condition); }

    /**
     * Top-level evaluation. A condition error gives the invalid result; otherwise rows come out in
     * pre-order, each carrying its depth for indentation.
     */
    static Evaluation evaluate(StarComputationUpgradeRecipe.Condition condition, Resolver resolver) {
        String error = condition.error();
        if (error != null) return invalid(error);
        ArrayList<StarComputationUpgradeCatalog.Row> rows = new ArrayList<>();
        boolean passed = evaluate(condition, resolver, 0, rows);
        return new Evaluation(passed, rows);
    }

    private static boolean evaluate(StarComputationUpgradeRecipe.Condition condition, Resolver resolver, int depth,
                                    List<StarComputationUpgradeCatalog.Row> rows) {
        // Reserve the summary row; it is filled in once the children are evaluated
        int summary = rows.size();
        // The placeholder keeps the parent ahead of its subtree. For example, a group holding two
        // leaves with one target each produces rows at depths 0, 1, 2, 1, 2.
        rows.add(new StarComputationUpgradeCatalog.Row(depth, false, Component.empty()));
        boolean passed; Component title; ArrayList<Component> details = new ArrayList<>();
        if (condition.group()) {
            ArrayList<Boolean> results = new ArrayList<>();
            // Every child is evaluated even after the outcome is settled, so each child
            // contributes its rows.
            for (var child : condition.children()) results.add(evaluate(child, resolver, depth + 1, rows));
            // For groups, the condition type holds the match mode (all, any or at_least) that is
            // applied to the child results; the title and detail keys are also built from it.
            passed = matches(condition.type(), condition.required(), results);
            title = text("row.group." + condition.type(), condition.required());
            // Detail arguments are the number of passing children, the number of children and the
            // required count.
            details.add(text("group." + condition.type(), results.stream().filter(Boolean::booleanValue).count(),
                    results.size(), condition.required()));
        } else {
            LeafResult result = resolver.resolve(condition);
            // The resolver must return one progress entry per target. On a mismatch the summary
            // becomes an invalid row, no target rows are added and the leaf fails.
            if (result.targets().size() != condition.targets().size()) {
                rows.set(summary, new StarComputationUpgradeCatalog.Row(depth, false, text("row.invalid"),
                        List.of(text("detail.invalid"))));
                return false;
            }
            passed = result.passed();
            // Only research and machines leaves carry a mode text; otherwise it stays empty and is
            // left out of the target details.
            Component mode = switch (condition.type()) {
                case "research" -> text(condition.sameMachine() ? "research_same" : "research_cross");
                case "machines" -> text(condition.formed() ? "machines_formed" : "machines_active");
                default -> Component.empty();
            };
            int met = 0;
            for (int index = 0; index < condition.targets().size(); index++) {
                var target = condition.targets().get(index);
                var progress = result.targets().get(index);
                boolean targetMet = progress.met(target); if (targetMet) met++;
                // A non-empty recipe title is used as a translation key in place of the resolved
                // name.
                Component name = named(target.title(), progress.name());
                ArrayList<Component> targetDetails = new ArrayList<>();
                // Arguments are the resolved name, the current count and the needed count.
                targetDetails.add(text("detail." + condition.type(), progress.name(), progress.count(), target.count()));
                if (!progress.available()) targetDetails.add(progress.reason());
                // The leaf-wide reason is added to each target, unless it equals the
                // unavailability reason already added.
                if (result.reason() != null && !targetDetails.contains(result.reason())) targetDetails.add(result.reason());
                if (!mode.equals(Component.empty())) targetDetails.add(mode);
                targetDetails.addAll(progress.details());
                rows.add(new StarComputationUpgradeCatalog.Row(depth + 1, targetMet, name, targetDetails));
            }
            title = text("row." + condition.type());
            // Arguments are the match text (including the required count), the number of met
            // targets, the total number of targets and the mode.
            details.add(text("condition." + condition.type(), text("match." + condition.match(), condition.required()),
                    met, condition.targets().size(), mode));
            if (result.reason() != null) details.add(result.reason());
        }
        // The summary row is written last, once passed and the title are known.
        rows.set(summary, new StarComputationUpgradeCatalog.Row(depth, passed, named(condition.title(), title), details));
        return passed;
    }

    /**
     * An empty title keeps the resolved component; anything else is treated as a translation key.
     */
    private static Component named(String title, Component actual) {
        return title.isEmpty() ? actual : Component.translatable(title);
    }

    static boolean matches(String match, int required, List<Boolean> results) {
        // An empty result list, or a required count outside 1 to the list size, fails in every
        // mode, and an unknown mode fails too. For example, at_least with required 2 over true,
        // false, true passes; required 4 fails on the bounds check; any with required 0 fails even
        // when a result is true.
        if (results.isEmpty() || required < 1 || required > results.size()) return false;
        long met = results.stream().filter(Boolean::booleanValue).count();
        return switch (match) {
            case "all" -> met == results.size();
            case "any" -> met > 0;
            case "at_least" -> met >= required;
            default -> false;
        };
    }

    /**
     * Pairs the progress at each index with the condition's target at the same index, so both
     * lists must line up in order; no reason is attached.
     */
    static LeafResult leaf(StarComputationUpgradeRecipe.Condition condition, List<TargetProgress> targets) {
        ArrayList<Boolean> results = new ArrayList<>(targets.size());
        for (int index = 0; index < targets.size(); index++) {
            results.add(targets.get(index).met(condition.targets().get(index)));
        }
        return new LeafResult(matches(condition.match(), condition.required(), results), targets, null);
    }

    /**
     * Each entry of wells holds one research machine's completion counts, in the same order as the
     * condition's targets.
     */
    static LeafResult research(StarComputationUpgradeRecipe.Condition condition, List<TargetProgress> definitions,
                               List<List<Integer>> wells) {
        // With no eligible machine, the leaf fails and the definitions keep count 0.
        if (wells.isEmpty()) return new LeafResult(false, definitions, text("no_research_machine"));
        List<TargetProgress> selected = definitions;
        boolean passed;
        // With sameMachine, the first machine that passes wins and the search stops; otherwise the
        // machine meeting the most targets is shown, and an earlier machine keeps a tie.
        if (condition.sameMachine()) {
            // One machine must satisfy the condition; otherwise show the closest one
            int bestScore = -1; passed = false;
            // bestScore starts at -1, so the first machine is always selected. For example, with
            // targets needing 2 and 3, machine A at 2, 0 scores 1 and beats machine B at 1, 1 with
            // score 0.
            for (List<Integer> counts : wells) {
                List<TargetProgress> progress = counts(definitions, counts);
                LeafResult candidate = leaf(condition, progress);
                int score = 0;
                for (int index = 0; index < progress.size(); index++) {
                    if (progress.get(index).met(condition.targets().get(index))) score++;
                }
                if (candidate.passed() || score > bestScore) { selected = progress; bestScore = score; }
                if (candidate.passed()) { passed = true; break; }
            }
        } else {
            // Across machines, the best count per target is used
            ArrayList<Integer> maxima = new ArrayList<>(Collections.nCopies(definitions.size(), 0));
            // Takes each target's maximum over all machines. For example, A at 2, 0 and B at 1, 3
            // give 2, 3, which can pass even though no single machine meets both targets.
            for (List<Integer> counts : wells) for (int index = 0; index < definitions.size(); index++) {
                maxima.set(index, Math.max(maxima.get(index), counts.get(index)));
            }
            selected = counts(definitions, maxima); passed = leaf(condition, selected).passed();
        }
        // The same-machine failure reason is added only when sameMachine is set and no machine
        // passed.
        return new LeafResult(passed, selected, !passed && condition.sameMachine() ? text("same_machine_failed") : null);
    }

    /**
     * Copies each definition with the count at the same index; unavailable definitions stay
     * unavailable, so they are never met.
     */
    private static List<TargetProgress> counts(List<TargetProgress> definitions, List<Integer> counts) {
        ArrayList<TargetProgress> result = new ArrayList<>(definitions.size());
        for (int index = 0; index < definitions.size(); index++) result.add(definitions.get(index).withCount(counts.get(index)));
        return result;
    }

    /**
     * A machine as seen on a grid. identity is the block entity itself, compared by reference for
     * de-duplication. Tags are copied into an immutable set.
     */
    record MachineSnapshot(Object identity, Object grid, boolean loaded, boolean active, boolean primary,
                           boolean formed, ResourceLocation block, Set<ResourceLocation> tags) {
        MachineSnapshot { tags = Set.copyOf(tags); }
    }

    static int machineCount(Object grid, List<MachineSnapshot> machines, String target, boolean requireFormed) {
        // A leading '#' selects a block tag instead of a block id
        boolean tag = target.startsWith("#");
        // A leading '#' selects the tag with the remaining id. An id that fails to parse, or a
        // null grid, counts zero.
        ResourceLocation id = ResourceLocation.tryParse(tag ? target.substring(1) : target);
        if (grid == null || id == null) return 0;
        // Identity-based, so the same block entity listed twice is counted only once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int count = 0;
        // A machine counts only when it is on this exact grid (reference comparison), loaded,
        // active and primary, formed when required, and matching the block id or tag.
        for (var machine : machines) {
            if (machine.grid() == grid && machine.loaded() && machine.active() && machine.primary()
                    && (!requireFormed || machine.formed()) && (tag ? machine.tags().contains(id)
                            : machine.block().equals(id)) && seen.add(machine.identity())) count++;
        }
        return count;
    }

    /**
     * Looks the id up in StarComputationRecipes.NODES. The count is 1 when the mask unlocks the
     * node and 0 otherwise, so a target count above 1 is never met. An unknown id is unavailable.
     */
    static TargetProgress node(StarComputationUpgradeRecipe.Target target, int unlockMask) {
        for (StarComputationRecipes.Node node : StarComputationRecipes.NODES) if (node.id().equals(target.id())) {
            return new TargetProgress(true, node.unlocked(unlockMask) ? 1 : 0, text("node." + node.id()), text("incomplete"));
        }
        return unavailable(text("row.unknown_target"), "detail.unknown_target");
    }

    /**
     * Live world resolver for one target level. The grid is read at construction. Machine
     * snapshots, formed snapshots, research titles and the assembly plan are built on first use
     * and then reused, so all leaves resolved by one instance see the same view.
     */
    private static final class LiveResolver implements Resolver {
        private final StarComputationEngineCoreBlockEntity core;
        private final Level level;
        @Nullable private final IGrid grid;
        private List<MachineSnapshot> machines;
        private List<MachineSnapshot> formedMachines;
        private Map<ResourceLocation, String> researchTitles;
        private final int targetLevel;
        private final boolean autoBuild;
        @Nullable private final ServerPlayer player;
        private final IntFunction<StarOrreryAutoAssembly.Plan> preview;
        private StarOrreryAutoAssembly.Plan assemblyPlan;

        private LiveResolver(StarComputationEngineCoreBlockEntity core, int targetLevel,
                     boolean autoBuild, @Nullable ServerPlayer player,
                     IntFunction<StarOrreryAutoAssembly.Plan> preview) {
            this.core = core;
            this.level = core.getLevel();
            this.grid = core.getMainNode().getGrid();
            this.targetLevel = targetLevel;
            this.autoBuild = autoBuild;
            this.player = player;
            this.preview = preview;
        }

        /**
         * Lazily applies the preview function for this resolver's target level, so the function
         * runs at most once per instance when it returns a plan.
         */
        private StarOrreryAutoAssembly.Plan assemblyPlan() {
            if (assemblyPlan == null) assemblyPlan = preview.apply(targetLevel);
            return assemblyPlan;
        }

        @Override
        public LeafResult resolve(StarComputationUpgradeRecipe.Condition condition) {
            // Research is resolved on its own because it compares per-machine count lists. Every
            // other type maps each target to progress and combines the results through leaf; an
            // unknown type marks every target unavailable.
            if (condition.type().equals("research")) return research(condition);
            return leaf(condition, condition.targets().stream().map(target -> switch (condition.type()) {
                case "anchors" -> anchor(target);
                case "ftb_quests" -> quest(target);
                case "machines" -> machine(target, condition.formed());
                case "nodes" -> node(target, core.getUnlockMask());
                default -> unavailable(text("row.unknown_target"), "detail.unknown_target");
            }).toList());
        }

        private TargetProgress anchor(StarComputationUpgradeRecipe.Target target) {
            // Any id other than reference or quantum is treated as the terminal tier.
            int tier = switch (target.id()) {
                case "reference" -> 0;
                case "quantum" -> 1;
                default -> 2;
            };
            var anchor = switch (tier) {
                case 0 -> ModContent.REFERENCE_STAR_POSITION_ANCHOR.get();
                case 1 -> ModContent.QUANTUM_STAR_POSITION_ANCHOR.get();
                default -> ModContent.TERMINAL_STAR_POSITION_ANCHOR.get();
            };
            // Material-aware counting applies only when auto-build is on and a player is given;
            // otherwise only anchors already counted on the core matter.
            if (autoBuild && player != null) {
                // Anchors that can still be placed from available materials count as present
                StarOrreryAutoAssembly.Supply supply = assemblyPlan().supplies().get(tier);
                // Takes the larger of the core's current count and placed plus available, capped
                // at required. For example, required 4, placed 1, available 2 and core count 1
                // give max(1, min(4, 3)) = 3.
                int count = Math.max(core.getAnchorCount(tier), (int) Math.min(supply.required(),
                        supply.placed() + Math.min(Integer.MAX_VALUE, supply.available())));
                // The last detail reports how many anchors are still missing, never below zero, or
                // says the tier is ready.
                return new TargetProgress(true, count, anchor.getName(), text("status.anchor_materials"), List.of(
                        text("anchor_materials_hint"),
                        text("anchor_supply", supply.placed(), supply.available(), supply.required()),
                        text(count >= target.count() ? "anchor_ready" : "anchor_missing",
                                Math.max(0, target.count() - count))));
            }
            return new TargetProgress(true, core.getAnchorCount(tier), anchor.getName(), text("incomplete"));
        }

        private TargetProgress quest(StarComputationUpgradeRecipe.Target target) {
            // Quests need a server and a bound team; without either the target is unavailable.
            if (level.getServer() == null) return unavailable(text("row.unavailable"), "server_only");
            if (core.getBoundTeam() == null) return unavailable(text("row.unavailable"), "no_team");
            var result = FtbQuestsProgress.check(level.getServer(), core.getBoundTeam(), target.id());
            // A blank quest title falls back to the generic unavailable name. A completed quest
            // counts 1 and an incomplete one counts 0.
            Component name = result.title().isEmpty() ? text("row.unavailable") : Component.literal(result.title());
            if (!result.available()) return unavailable(name, "detail.ftb_unavailable");
            return new TargetProgress(true, result.completed() ? 1 : 0, name, text("incomplete"));
        }

        private TargetProgress machine(StarComputationUpgradeRecipe.Target target, boolean formed) {
            // As in machineCount, a leading '#' makes the id a block tag rather than a block id.
            Registry<Block> blocks = level.registryAccess().registryOrThrow(Registries.BLOCK);
            boolean tag = target.id().startsWith("#");
            ResourceLocation id = ResourceLocation.parse(tag ? target.id().substring(1) : target.id());
            ArrayList<Component> nameDetails = new ArrayList<>();
            Component name;
            if (tag) {
                var members = blocks.getTag(TagKey.create(Registries.BLOCK, id));
                // A missing or empty tag is an unknown target. For a tag, the name is a generic
                // options text and the member block names are listed in the details.
                if (members.isEmpty() || members.get().size() == 0) return unavailable(text("row.unknown_target"), "detail.unknown_target");
                name = text("row.machine_options");
                nameDetails.add(text("block_tag_members", ComponentUtils.formatList(
                        members.get().stream().toList(), holder -> holder.value().getName())));
            } else if (!blocks.containsKey(id)) return unavailable(text("row.unknown_target"), "detail.unknown_target");
            else name = blocks.get(id).getName();
            // Without a grid, the target is unavailable with the no-grid reason, but it keeps the
            // name details.
            if (grid == null) return new TargetProgress(false, 0, name, text("no_grid"), nameDetails);
            // Formed snapshots are used only when the condition asks for formed machines.
            return new TargetProgress(true, machineCount(grid, machines(formed), target.id(), formed), name,
                    text("incomplete"), nameDetails);
        }

        private LeafResult research(StarComputationUpgradeRecipe.Condition condition) {
            // Research titles are loaded once per resolver and keyed by research recipe id.
            if (researchTitles == null) {
                researchTitles = new LinkedHashMap<>();
                for (RecipeHolder<MatterResearchRecipe> holder : MatterResearchApi.definitions(level)) {
                    researchTitles.put(holder.id(), holder.value().title());
                }
            }
            ArrayList<TargetProgress> definitions = new ArrayList<>();
            for (var target : condition.targets()) {
                String title = researchTitles.get(ResourceLocation.parse(target.id()));
                // An id with no research definition becomes an unavailable target, which can never
                // be met.
                definitions.add(title == null ? unavailable(text("row.unavailable"), "research_unavailable")
                        : new TargetProgress(true, 0, Component.translatable(title), text("incomplete")));
            }
            if (grid == null) return new LeafResult(false, definitions, text("no_grid"));
            ArrayList<List<Integer>> counts = new ArrayList<>();
            // Only formed fabrication machines that are neither building nor dismantling
            // contribute; each contributes its completion counts in target order.
            for (var machine : machines(true)) {
                if (machine.identity() instanceof MatterFabricationBlockEntity well && machine.formed()
                        && !well.isBuilding() && !well.isDismantling()) {
                    counts.add(condition.targets().stream().map(target ->
                            well.getResearch().completionCount(ResourceLocation.parse(target.id()))).toList());
                }
            }
            return StarComputationUpgrades.research(condition, definitions, counts);
        }

        /**
         * The base snapshot list is cached. The formation-checked list is derived once from it by
         * calling formed on each identity, which holds a block entity because activeMachines
         * stores block entities.
         */
        private List<MachineSnapshot> machines(boolean checkFormation) {
            if (machines == null) machines = activeMachines();
            if (!checkFormation) return machines;
            if (formedMachines == null) {
                formedMachines = machines.stream().map(machine -> new MachineSnapshot(machine.identity(), machine.grid(),
                        machine.loaded(), machine.active(), machine.primary(), formed((BlockEntity)machine.identity()), machine.block(), machine.tags())).toList();
            }
            return formedMachines;
        }

        /**
         * Every snapshot starts with loaded, active, primary and formed set to true, because the
         * filters below already enforce the first three; formation is recomputed only when needed.
         */
        private List<MachineSnapshot> activeMachines() {
            ArrayList<MachineSnapshot> result = new ArrayList<>();
            if (grid == null) return result;
            Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (IGridNode node : grid.getNodes()) {
                // Only the active main node of each loaded block entity on this grid counts
                if (!node.isActive() || node.getGrid() != grid || !(node.getOwner() instanceof BlockEntity be)
                        || (be instanceof IGridConnectedBlockEntity host && (host.getMainNode().getNode() != node
                                || !host.getMainNode().isActive() || host.getMainNode().getGrid() != grid))) continue;
                // Skips entities with no level, a level different from the node's, a removal flag,
                // an unloaded chunk, a different block entity at their position, or one already
                // seen.
                Level world = be.getLevel();
                if (world == null || node.getLevel() != world || be.isRemoved() || !world.hasChunkAt(be.getBlockPos())
                        || world.getBlockEntity(be.getBlockPos()) != be || !seen.add(be)) continue;
                var state = be.getBlockState();
                result.add(new MachineSnapshot(be, grid, true, true, true, true,
                        world.registryAccess().registryOrThrow(Registries.BLOCK).getKey(state.getBlock()),
                        state.getTags().map(TagKey::location).collect(Collectors.toSet())));
            }
            return result;
        }
    }

    private static TargetProgress unavailable(Component name, String reason, Object... arguments) {
        return new TargetProgress(false, 0, name, text(reason, arguments));
    }

    /**
     * Known multiblock types report their own formation, and the mainframe checks its structure
     * from its facing. Any other block entity counts as formed, so requiring formation never
     * excludes ordinary machines.
     */
    private static boolean formed(BlockEntity be) {
        if (be instanceof StarComputationEngineCoreBlockEntity engine) return engine.isFormed();
        if (be instanceof MatterFabricationBlockEntity well) return well.isStructureFormed();
        if (be instanceof MolecularCenterBlockEntity center) return center.isFormed();
        if (be instanceof OmniComputationCoreBlockEntity core) return core.isStructureFormed();
        if (be instanceof AssemblerMatrixMolecularCoreBlockEntity core) return core.isFormed();
        if (be instanceof SingularityBlockEntity singularity) return singularity.formed();
        if (be instanceof StarSeaCalculationMainframeBlockEntity mainframe) {
            return StarSeaCalculationMainframeBlock.structureComplete(mainframe.getLevel(), mainframe.getBlockPos(),
                    mainframe.getBlockState().getValue(HorizontalDirectionalBlock.FACING));
        }
        return true;
    }
}
