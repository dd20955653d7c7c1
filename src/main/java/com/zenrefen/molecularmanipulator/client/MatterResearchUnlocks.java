/*
 * Builds display entries for every recipe a research unlocks, in the order the index returns them.
 * Each recipe id yields outputs, a one-line summary and a tooltip. Fabrication recipes found in
 * the index contribute full input, catalyst and branch detail. Any other id falls back to the
 * level's recipe manager, where only the result item and an availability message are known.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;
import com.zenrefen.molecularmanipulator.crafting.MatterRecipeIndex;
import com.zenrefen.molecularmanipulator.research.MatterResearchRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/// Summarise the recipes a research unlocks.
///
/// Matter fabrications are read from the recipe index; other recipes are looked up
/// in the level's recipe manager.
final class MatterResearchUnlocks {
    /// Display data for one unlocked recipe.
    record Entry(
            ResourceLocation id,
            List<GenericStack> outputs,
            Component title,
            Component summary,
            List<Component> tooltip) {
    }

    private MatterResearchUnlocks() {
    }

    static List<Entry> entries(
            Level level,
            MatterRecipeIndex index,
            RecipeHolder<MatterResearchRecipe> research) {
        // No selected research yields an empty list before the index is consulted.
        if (research == null) return List.of();
        var entries = new ArrayList<Entry>();
        for (var recipeId : index.unlocksForResearch(research)) {
            var outputs = new ArrayList<GenericStack>();
            var details = new ArrayList<Component>();
            Component summary = Component.empty();
            // A non-null fabrication selects the detailed branch; null means the id is treated as
            // an ordinary recipe.
            RecipeHolder<MatterFabricationRecipe> matter = index.fabrication(recipeId);
            if (matter != null) {
                var recipe = matter.value();
                // Outputs are gathered as item results, then the fluid result, then AE outputs,
                // and the first one later becomes the title.
                for (var output : recipe.results()) {
                    outputs.add(new GenericStack(AEItemKey.of(output), output.getCount()));
                }
                if (!recipe.fluidResult().isEmpty()) {
                    outputs.add(new GenericStack(AEFluidKey.of(recipe.fluidResult()), recipe.fluidResult().getAmount()));
                }
                outputs.addAll(recipe.aeOutputs());
                // The branch suffix is appended only for two or more branches, e.g. a count of 3
                // gives "summary · 3 branch recipes" while 1 leaves the summary plain.
                int branchCount = index.branchCountForResearch(research.id(), recipe);
                summary = Component.translatable(
                        "gui.molecularmanipulator.research.unlock_recipe_summary",
                        recipe.processingTime(),
                        DisplayNumbers.compact(recipe.aePerTick()));
                if (branchCount > 1) {
                    // copy() is used so appending does not modify the translatable component built
                    // just above.
                    summary = summary.copy()
                            .append(" · ")
                            .append(Component.translatable(
                                    "gui.molecularmanipulator.research.branch_recipes",
                                    branchCount));
                }
                details.add(Component.translatable("gui.molecularmanipulator.research.recipe_inputs"));
                for (var ingredient : recipe.ingredients()) {
                    // Only the first matching item names an ingredient; an ingredient with no
                    // matching items adds no line.
                    var stacks = ingredient.ingredient().getItems();
                    if (stacks.length > 0) {
                        details.add(amount(stacks[0].getHoverName(), ingredient.count()));
                    }
                }
                if (!recipe.fluidInput().isEmpty()) {
                    details.add(amount(AEFluidKey.of(recipe.fluidInput()).getDisplayName(),
                            recipe.fluidInput().getAmount()));
                }
                for (var input : recipe.aeInputs()) {
                    details.add(amount(input.what().getDisplayName(), input.amount()));
                }
                if (!recipe.catalysts().isEmpty()) {
                    details.add(Component.translatable("gui.molecularmanipulator.research.recipe_catalysts"));
                    for (var catalyst : recipe.catalysts()) {
                        var stacks = catalyst.ingredient().getItems();
                        if (stacks.length > 0) {
                            details.add(amount(stacks[0].getHoverName(), catalyst.count()));
                        }
                    }
                }
            } else {
                // Used for ids the fabrication index does not know; an empty result item leaves
                // outputs empty.
                var registered = level.getRecipeManager().byKey(recipeId);
                if (registered.isPresent()) {
                    var output = registered.get().value().getResultItem(level.registryAccess());
                    if (!output.isEmpty()) {
                        outputs.add(new GenericStack(AEItemKey.of(output), output.getCount()));
                    }
                }
                // A present recipe reads as unlocking on completion even when it has no
                // displayable output.
                summary = Component.translatable(registered.isPresent()
                        ? "gui.molecularmanipulator.research.unlock_on_completion"
                        : "gui.molecularmanipulator.research.recipe_unavailable");
            }

            // With no outputs the raw recipe id serves as the title.
            Component title = outputs.isEmpty()
                    ? Component.literal(recipeId.toString())
                    : outputs.getFirst().what().getDisplayName();
            // Tooltip order is title, id, summary, outputs section (only when outputs exist), then
            // the input and catalyst details.
            var tooltip = new ArrayList<Component>();
            tooltip.add(title);
            tooltip.add(Component.literal(recipeId.toString()));
            tooltip.add(summary);
            if (!outputs.isEmpty()) {
                tooltip.add(Component.translatable("gui.molecularmanipulator.research.recipe_outputs"));
                for (var output : outputs) {
                    tooltip.add(amount(output.what().getDisplayName(), output.amount()));
                }
            }
            tooltip.addAll(details);
            entries.add(new Entry(recipeId, List.copyOf(outputs), title, summary, List.copyOf(tooltip)));
        }
        return List.copyOf(entries);
    }

    /**
     * Copies the name before appending so a shared display name is never changed; e.g. a fluid
     * named Water with amount 1000 renders "Water ×" followed by the exact formatted amount.
     */
    private static Component amount(Component name, long amount) {
        return name.copy().append(" ×" + DisplayNumbers.exact(amount));
    }
}
