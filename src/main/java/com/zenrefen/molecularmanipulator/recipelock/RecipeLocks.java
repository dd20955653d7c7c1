/*
 * Decides whether research unlock rules let a recipe be viewed, moved or run. A RecipeLockIndex is
 * compiled from the level's recipes, the fabrication recipes and the research catalog, and is
 * cached per RecipeManager. A player's grants are their team's unlocked nodes plus the research of
 * the grid behind an open crafting terminal. A machine's grants are its owning team's, alone first
 * and then with each active grid it can reach: its own node, its grid-host sides, and adjacent
 * pattern providers aimed at it. A MatterFabricationRecipe is also checked against its source
 * recipe ID, and marked name-press tasks fall back to NAME_PRESS_RECIPE.
 */
package com.zenrefen.molecularmanipulator.recipelock;

import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.ids.AEComponents;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.crafting.pattern.EncodedCraftingPattern;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.recipes.handlers.InscriberRecipe;

import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;
import com.zenrefen.molecularmanipulator.crafting.MatterRecipeIndex;
import com.zenrefen.molecularmanipulator.crafting.PatternRecipeReloads;
import com.zenrefen.molecularmanipulator.integration.FtbTeamOwnership;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationNetwork;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationResearchData;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class RecipeLocks {
    /**
     * The generation and the identity of the source collection are stored together so that index()
     * can tell when either one has changed.
     */
    private record Cached(long generation, Collection<RecipeHolder<?>> source, RecipeLockIndex index) {
    }
    /**
     * Weak keys let the index of a discarded RecipeManager be collected. The map is only read and
     * written inside the synchronized index().
     */
    private static final Map<RecipeManager, Cached> INDEXES = new WeakHashMap<>();
    public static final ResourceLocation NAME_PRESS_RECIPE = ResourceLocation.parse("ae2:inscriber/name_press");

    /** Runtime marker for task-based AE2 inscriber name-press pattern crafting. */
    private static final Set<Recipe<?>> NAME_PRESS_TASKS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Marks an encoding AE2 inscriber task as the gated name_press operation. */
    public static InscriberRecipe identifyNamePress(InscriberRecipe task) {
        // Returns the same instance so the call can wrap an expression inline. Later lookups map
        // this task to NAME_PRESS_RECIPE whenever the index has no ID for it.
        NAME_PRESS_TASKS.add(task);
        return task;
    }

    private RecipeLocks() {
    }

    /**
     * Rebuilds lazily. A new reload generation or a different recipe collection object causes a
     * full recompile, and otherwise the cached index is returned.
     */
    private static synchronized RecipeLockIndex index(Level level) {
        RecipeManager manager = level.getRecipeManager();
        long generation = PatternRecipeReloads.generation();
        Collection<RecipeHolder<?>> source = manager.getRecipes();
        Cached cached = INDEXES.get(manager);
        // The source check compares references, so a new collection object from the manager forces
        // a rebuild even when the generation is unchanged.
        if (cached == null || cached.generation() != generation || cached.source() != source) {
            // The recipes are copied into a new list so that adding fabrication recipes leaves the
            // manager's collection untouched.
            var recipes = new java.util.ArrayList<>(source);
            recipes.addAll(MatterRecipeIndex.get(level).fabrication());
            cached = new Cached(generation, source, RecipeLockIndex.compile(
                    recipes, StarResearchNodes.catalog(level)));
            INDEXES.put(manager, cached);
        }
        return cached.index();
    }

    public record ResearchRequirement(Set<ResourceLocation> nodes, boolean any, boolean valid) {
        /**
         * Copies nodes into an immutable set, so later changes to the caller's set don't leak in.
         * Set.copyOf rejects null elements.
         */
        public ResearchRequirement {
            nodes = Set.copyOf(nodes);
        }
    }

    public static List<ResearchRequirement> requirements(Level level, ResourceLocation recipeId) {
        return index(level).requirements(recipeId);
    }

    public static List<ResearchRequirement> requirements(Level level, RecipeHolder<?> recipe) {
        return requirementsWithSource(level, recipe.id(), recipe.value());
    }

    public static List<ResearchRequirement> requirements(Level level, Recipe<?> recipe) {
        // Looks up the ID by recipe object. The name-press marker is consulted only when the index
        // has no ID for the recipe.
        ResourceLocation id = index(level).idOf(recipe);
        if (id == null && NAME_PRESS_TASKS.contains(recipe)) {
            id = NAME_PRESS_RECIPE;
        }
        return requirementsWithSource(level, id, recipe);
    }

    private static List<ResearchRequirement> requirementsWithSource(
            Level level, @Nullable ResourceLocation id, Recipe<?> recipe) {
        var result = new java.util.ArrayList<ResearchRequirement>();
        if (id != null) {
            result.addAll(requirements(level, id));
        }
        // A virtual fabrication recipe also inherits the rules of the real recipe it was derived
        // from.
        if (recipe instanceof MatterFabricationRecipe mf && mf.sourceRecipeId() != null) {
            result.addAll(requirements(level, mf.sourceRecipeId()));
        }
        // Record equality removes a requirement that was reached through both the ID and the
        // source.
        return result.stream().distinct().toList();
    }

    /** Whether this server level currently has any unlock rules. */
    public static boolean hasRules(Level level) {
        // The client side always reports false.
        return !level.isClientSide && index(level).hasRules();
    }

    public static boolean allowed(
            Level level, ResourceLocation recipeId, @Nullable UUID team, @Nullable IGrid grid) {
        // Only a server level enforces locks, so any other level allows everything.
        if (!(level instanceof ServerLevel serverLevel)) {
            return true;
        }
        RecipeLockIndex index = index(level);
        if (!index.locked(recipeId)) {
            return true;
        }
        // The team's nodes are copied into a new HashSet so that adding the grid's research IDs
        // can't change the stored research data.
        Set<ResourceLocation> grants = new HashSet<>(
                StarComputationResearchData.get(serverLevel).getUnlockedNodes(team));
        grants.addAll(StarComputationNetwork.researchIds(grid));
        return index.allowed(recipeId, grants);
    }

    public static boolean allowedForPlayer(Player player, ResourceLocation recipeId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        return allowed(
                serverPlayer.level(), recipeId, FtbTeamOwnership.forPlayer(serverPlayer),
                playerGrid(serverPlayer));
    }

    /** Player access to a displayed/transferred recipe and, if virtual, its real source. */
    public static boolean allowedForPlayer(Player player, RecipeHolder<?> recipe) {
        return allowedForPlayer(player, recipe.id()) && sourceAllowed(player, recipe.value());
    }

    private static boolean sourceAllowed(Player player, Recipe<?> recipe) {
        return !(recipe instanceof MatterFabricationRecipe mf)
                || mf.sourceRecipeId() == null || allowedForPlayer(player, mf.sourceRecipeId());
    }

    @Nullable
    private static IGrid playerGrid(ServerPlayer player) {
        // Only a crafting terminal menu contributes a grid. With any other menu open, the player
        // is judged by team grants alone.
        if (player.containerMenu instanceof CraftingTermMenu term) {
            IActionHost host = term.getActionSource().machine().orElse(null);
            return host == null ? null : activeGrid(host.getActionableNode());
        }
        return null;
    }

    public static boolean allowed(BlockEntity machine, ResourceLocation recipeId) {
        Level level = machine.getLevel();
        // A block entity that isn't in a level is denied rather than allowed.
        if (level == null) {
            return false;
        }
        if (!level.isClientSide && index(level).locked(recipeId)) {
            UUID team = RecipeMachineOwnership.team(machine);
            // Tries the team alone first, with a null grid. Each reachable grid is then tried in
            // turn, and the first one that grants access wins.
            if (allowed(level, recipeId, team, null)) {
                return true;
            }
            for (IGrid grid : machineGrids(machine)) {
                if (allowed(level, recipeId, team, grid)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** Machine execution and a real source. A non-locked virtual wrapper is not an ID bypass. */
    public static boolean allowed(BlockEntity machine, RecipeHolder<?> recipe) {
        return allowed(machine, recipe.id()) && sourceAllowed(machine, recipe.value());
    }

    public static boolean allowed(BlockEntity machine, Recipe<?> recipe) {
        Level level = machine.getLevel();
        if (level == null) {
            return false;
        }
        // With no rules at all, any recipe passes, even one the index doesn't know.
        if (level.isClientSide || !hasRules(level)) {
            return true;
        }
        ResourceLocation id = index(level).idOf(recipe);
        if (id != null) {
            return allowed(machine, id) && sourceAllowed(machine, recipe);
        }
        if (NAME_PRESS_TASKS.contains(recipe)) {
            return allowed(machine, NAME_PRESS_RECIPE);
        }
        if (recipe instanceof MatterFabricationRecipe mf && mf.sourceRecipeId() != null) {
            return allowed(machine, mf.sourceRecipeId());
        }
        // Once rules exist, a recipe with no ID, no name-press mark and no fabrication source is
        // denied.
        return false;
    }

    private static boolean sourceAllowed(BlockEntity machine, Recipe<?> recipe) {
        return !(recipe instanceof MatterFabricationRecipe mf)
                || mf.sourceRecipeId() == null || allowed(machine, mf.sourceRecipeId());
    }

    public static boolean allowedPattern(BlockEntity machine, IPatternDetails pattern) {
        // A pattern without the encoded crafting component passes unchecked. Otherwise only its
        // recipe ID is checked.
        EncodedCraftingPattern encoded = pattern.getDefinition().get(AEComponents.ENCODED_CRAFTING_PATTERN);
        return encoded == null || allowed(machine, encoded.recipeId());
    }

    public static boolean allowedInContext(Level level, RecipeHolder<?> recipe) {
        if (level.isClientSide) {
            return true;
        }
        // The actor comes from RecipeExecutionContext. An actor in a different level is denied,
        // and when there is no actor or it is of any other type, the recipe is allowed.
        Object actor = RecipeExecutionContext.actor();
        if (actor instanceof BlockEntity machine) {
            return machine.getLevel() == level && allowed(machine, recipe);
        }
        if (actor instanceof Player player) {
            return player.level() == level && allowedForPlayer(player, recipe);
        }
        return true;
    }

    private static Set<IGrid> machineGrids(BlockEntity machine) {
        // An identity-based set makes a grid that is reached by several paths appear only once.
        Set<IGrid> grids = Collections.newSetFromMap(new IdentityHashMap<>());
        if (machine instanceof IActionHost host) {
            add(grids, activeGrid(host.getActionableNode()));
        }
        Level level = machine.getLevel();
        if (level == null) {
            return grids;
        }
        IInWorldGridNodeHost gridHost = level.getCapability(
                AECapabilities.IN_WORLD_GRID_NODE_HOST, machine.getBlockPos());
        if (gridHost != null) {
            for (Direction side : Direction.values()) {
                add(grids, activeGrid(gridHost.getGridNode(side)));
            }
        }
        for (Direction side : Direction.values()) {
            BlockPos position = machine.getBlockPos().relative(side);
            // Neighbours in unloaded chunks are skipped, so the scan never asks for a block entity
            // there.
            if (!level.hasChunkAt(position)) {
                continue;
            }
            BlockEntity neighbor = level.getBlockEntity(position);
            // side.getOpposite() is the neighbour's face pointing back at the machine. For
            // example, a provider above the machine (side UP) counts only if it targets DOWN.
            if (neighbor instanceof PatternProviderLogicHost provider) {
                add(grids, providerGrid(provider, side.getOpposite()));
            }
            // For a part host, only the part on the face toward the machine is considered.
            if (neighbor instanceof IPartHost parts
                    && parts.getPart(side.getOpposite()) instanceof PatternProviderLogicHost provider) {
                add(grids, providerGrid(provider, side.getOpposite()));
            }
        }
        return grids;
    }

    @Nullable
    private static IGrid providerGrid(PatternProviderLogicHost provider, Direction target) {
        // A provider that doesn't push into this machine contributes no grid.
        if (!provider.getTargets().contains(target)) {
            return null;
        }
        if (provider instanceof IActionHost host) {
            return activeGrid(host.getActionableNode());
        }
        if (provider instanceof IPart part) {
            return activeGrid(part.getGridNode());
        }
        return null;
    }

    private static void add(Set<IGrid> grids, @Nullable IGrid grid) {
        if (grid != null) {
            grids.add(grid);
        }
    }

    @Nullable
    private static IGrid activeGrid(@Nullable IGridNode node) {
        // A node that is missing or inactive counts as having no grid.
        return node == null || !node.isActive() ? null : node.getGrid();
    }
}
