/*
 * Moves supported pattern items from other pattern containers and from finite storage cells on the
 * same AE2 grid into a molecular center's terminal pattern inventory, acting as a given server
 * player. migrate checks preconditions and then runs a one-shot Session. The Session gathers the
 * grid's active machines by class and drains each physical pattern container first, then each
 * chest or drive. A forward-only cursor fills the destination's empty slots in order, and every
 * transfer re-checks that the destination is still writable. At the end, the destination's logic
 * reloads its patterns, and the storage cache is invalidated if any pattern came from a cell.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;
import appeng.core.definitions.ItemDefinition;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.me.helpers.PlayerSource;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.integration.ae2.SegmentedPatternContainers;
import com.zenrefen.molecularmanipulator.mixin.KeyCounterAccessor;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MolecularCenterPatternMigration {
    private MolecularCenterPatternMigration() {}

    /**
     * Must be called on the server thread of the destination's level. If any argument is null, the
     * levels differ, the destination is unformed or it may not change external patterns, the
     * result is an interrupted Result with zero moves.
     */
    public static Result migrate(MolecularCenterBlockEntity destination, ServerPlayer player) {
        if (destination == null || player == null
                || destination.getLevel() != player.serverLevel()
                || !player.serverLevel().getServer().isSameThread()
                || !destination.isFormed() || !destination.canMutateExternalPatterns()) {
            return new Result(0, 0, false, true);
        }
        IGrid grid = destination.getMainNode().getGrid();
        if (grid == null) return new Result(0, 0, false, true);

        Session session = new Session(destination, grid, new PlayerSource(player));
        session.run();
        return new Result(session.providers, session.cells, session.full, session.interrupted);
    }

    /**
     * Counts of patterns taken from each source kind, plus why the run ended; for example, 3 from
     * providers and 2 from cells gives moved() of 5.
     */
    public record Result(int fromProviders, int fromStorageCells, boolean destinationFull, boolean interrupted) {
        public int moved() {
            return fromProviders + fromStorageCells;
        }
    }

    /**
     * Unwraps each PatternContainer candidate to its physical container and skips anything else.
     * Duplicates are removed by identity while first-seen order is kept, so two segmented views of
     * one container yield a single entry.
     */
    static List<PatternContainer> physicalContainers(Iterable<?> candidates) {
        Set<PatternContainer> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<PatternContainer> result = new ArrayList<>();
        for (Object candidate : candidates) {
            if (candidate instanceof PatternContainer container) {
                PatternContainer physical = SegmentedPatternContainers.unwrap(container);
                if (seen.add(physical)) result.add(physical);
            }
        }
        return result;
    }

    static boolean isPatternContainerType(Class<?> type) {
        return PatternContainer.class.isAssignableFrom(type);
    }

    static boolean isCellHost(Class<?> type) {
        return IChestOrDrive.class.isAssignableFrom(type);
    }

    /**
     * Holds the state of one migration run. The identity-based visited sets keep a machine, a
     * shared inventory or a cell from being drained twice when several grid entries lead to it.
     */
    private static final class Session {
        private final MolecularCenterBlockEntity destination;
        private final IGrid grid;
        private final IActionSource actionSource;
        private final InternalInventory inventory;
        private final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<InternalInventory> visitedInventories =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<StorageCell> visitedCells =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Caches the support check per item key, so repeated identical patterns are checked once;
         * a check that throws is cached as unsupported.
         */
        private final Map<AEItemKey, Boolean> supportCache = new HashMap<>();
        /**
         * Lowest destination slot not yet known to be occupied. It only moves forward, so a slot
         * emptied behind it during the run is not refilled.
         */
        private int cursor;
        private int providers;
        private int cells;
        private boolean full;
        private boolean interrupted;

        Session(MolecularCenterBlockEntity destination, IGrid grid, IActionSource actionSource) {
            this.destination = destination;
            this.grid = grid;
            this.actionSource = actionSource;
            this.inventory = destination.getTerminalPatternInventory();
        }

        /**
         * Besides liveness and grid identity, this requires that the destination's current pattern
         * inventory is not smaller than the inventory captured at construction, so slot indices
         * handed out by nextSlot stay in range.
         */
        private boolean writable() {
            return !destination.isRemoved() && destination.isFormed()
                    && destination.getMainNode().getGrid() == grid
                    && destination.canMutateExternalPatterns()
                    && inventory.size() <= destination.getTerminalPatternInventory().size();
        }

        private boolean supported(ItemStack stack) {
            if (stack.isEmpty()) return false;
            return supportCache.computeIfAbsent(AEItemKey.of(stack), key -> {
                try {
                    return destination.isSupportedExternalPattern(stack);
                } catch (RuntimeException invalidPattern) {
                    return false;
                }
            });
        }

        /**
         * Returns -1 and sets interrupted if the destination stopped being writable, or sets full
         * if no empty slot remains. Example: with 9 slots and slots 0-2 filled, cursor 0 advances
         * to 3 and returns 3; after a successful move the caller bumps the cursor to 4.
         */
        private int nextSlot() {
            if (!writable()) {
                interrupted = true;
                return -1;
            }
            while (cursor < inventory.size() && !inventory.getStackInSlot(cursor).isEmpty()) {
                cursor++;
            }
            if (cursor >= inventory.size()) {
                full = true;
                return -1;
            }
            return cursor;
        }

        /**
         * Machines are collected before any transfer, so moves made during the loops do not alter
         * the lists being iterated. Providers are drained before cells.
         */
        void run() {
            ArrayList<Object> containers = new ArrayList<>();
            ArrayList<IChestOrDrive> cellHosts = new ArrayList<>();
            for (Class<?> type : grid.getMachineClasses()) {
                if (isPatternContainerType(type)) containers.addAll(grid.getActiveMachines(type));
                if (isCellHost(type)) {
                    for (Object host : grid.getActiveMachines(type)) cellHosts.add((IChestOrDrive) host);
                }
            }
            try {
                for (PatternContainer container : physicalContainers(containers)) {
                    // The destination is excluded so it never moves patterns into itself.
                    if (container != destination && visited.add(container)) moveContainer(container);
                    if (full || !writable()) return;
                }
                for (IChestOrDrive host : cellHosts) {
                    if (visited.add(host)) moveCellHost(host);
                    if (full || !writable()) return;
                }
            } finally {
                // Runs on every exit, early return or exception. updatePatterns is called only
                // when something moved, and the nested finally invalidates the storage cache even
                // if that refresh throws.
                if (!writable()) interrupted = true;
                try {
                    if (providers + cells > 0) destination.getLogic().updatePatterns();
                } catch (RuntimeException failure) {
                    interrupted = true;
                    RateLimitedLog.warn("Pattern migration could not refresh the destination provider",
                            failure);
                } finally {
                    if (cells > 0) grid.getStorageService().invalidateCache();
                }
            }
        }

        /**
         * A source counts as readable only while it is still on the session's grid. If the source
         * is another molecular center, it must also currently allow external pattern changes.
         */
        private boolean readable(PatternContainer source) {
            return source.getGrid() == grid
                    && (!(source instanceof MolecularCenterBlockEntity center)
                            || center.canMutateExternalPatterns());
        }

        private void moveContainer(PatternContainer source) {
            try {
                if (!readable(source)) return;
                InternalInventory patterns = source.getTerminalPatternInventory();
                // Skips an inventory that is the destination's own or one already drained through
                // another container.
                if (patterns == inventory || !visitedInventories.add(patterns)) return;
                for (int slot = 0; slot < patterns.size(); slot++) {
                    // Loops within the slot because a slot may hold a stack of several patterns;
                    // each pass moves one of them into its own destination slot.
                    while (supported(patterns.getStackInSlot(slot))) {
                        ItemStack single = patterns.getStackInSlot(slot).copyWithCount(1);
                        // Only move a pattern whose single-item extraction simulates successfully.
                        if (!ItemStack.matches(single, patterns.extractItem(slot, 1, true))) break;
                        int targetSlot = nextSlot();
                        if (targetSlot < 0) return;
                        // The transfer re-checks both sides through the predicate. On failure the
                        // target slot is announced as changed, the run is marked interrupted, and
                        // scanning continues at the next source slot.
                        if (!MolecularCenterPatternTransfer.fromInventory(
                                patterns, slot, inventory, targetSlot,
                                () -> writable() && readable(source))) {
                            destination.onPatternInventoryChanged(targetSlot);
                            interrupted = true;
                            break;
                        }
                        providers++;
                        cursor++;
                    }
                }
            } catch (RuntimeException failure) {
                interrupted = true;
                RateLimitedLog.warn("Pattern migration stopped reading a public pattern container",
                        failure);
            }
        }

        /**
         * Hosts whose node is missing, inactive or on another grid are skipped. The original cell
         * is tracked alongside the mounted storage view so that both can be checked during each
         * transfer.
         */
        private void moveCellHost(IChestOrDrive source) {
            try {
                IGridNode node = source.getActionableNode();
                if (node == null || node.getGrid() != grid || !node.isActive()) return;
                for (int slot = 0; slot < source.getCellCount(); slot++) {
                    StorageCell cell = source.getOriginalCellInventory(slot);
                    MEStorage mounted = source.getCellInventory(slot);
                    // A cell reachable from more than one host slot is drained only once.
                    if (cell == null || mounted == null || !visitedCells.add(cell)) continue;
                    // Captured so each transfer can verify the same cell is still mounted in this slot.
                    int cellSlot = slot;
                    try {
                        for (Object2LongMap.Entry<AEKey> entry : patternEntries(cell.getAvailableStacks())) {
                            // Skips non-item keys, non-positive counts and unsupported patterns,
                            // as well as entries where a simulated extraction of one unit does not
                            // return exactly 1.
                            if (!(entry.getKey() instanceof AEItemKey key)
                                    || entry.getLongValue() <= 0L
                                    || !supported(key.toStack(1))
                                    || mounted.extract(key, 1, Actionable.SIMULATE,
                                            actionSource) != 1L) continue;
                            // Each unit of the entry goes to a separate destination slot; a count
                            // of 4 needs up to 4 free slots.
                            for (long count = entry.getLongValue(); count > 0L; count--) {
                                int targetSlot = nextSlot();
                                if (targetSlot < 0) return;
                                if (!MolecularCenterPatternTransfer.fromCell(
                                        cell, mounted, key, actionSource, inventory, targetSlot,
                                        () -> writable() && node.isActive()
                                                && node.getGrid() == grid
                                                && source.getOriginalCellInventory(cellSlot) == cell
                                                && source.getCellInventory(cellSlot) == mounted)) {
                                    destination.onPatternInventoryChanged(targetSlot);
                                    interrupted = true;
                                    break;
                                }
                                cells++;
                                cursor++;
                            }
                        }
                    } finally {
                        // Runs even when the inner loop returns because the destination is full,
                        // so cells are persisted after partial extraction.
                        cell.persist();
                    }
                }
            } catch (RuntimeException failure) {
                interrupted = true;
                RateLimitedLog.warn("Pattern migration stopped reading a finite storage cell", failure);
            }
        }

        /**
         * Looks up every variant of each known pattern item using IGNORE_ALL fuzzy matching.
         */
        private static Iterable<Object2LongMap.Entry<AEKey>> patternEntries(KeyCounter listing) {
            // Collect the fuzzy matches of each pattern type, grouped by primary key.
            IdentityHashMap<Object, Collection<Object2LongMap.Entry<AEKey>>> candidates =
                    new IdentityHashMap<>(3);
            for (ItemDefinition<Item> type : MolecularCenterLogic.PATTERN_TYPES) {
                AEItemKey key = AEItemKey.of(type.asItem());
                Collection<Object2LongMap.Entry<AEKey>> variants =
                        listing.findFuzzy(key, FuzzyMode.IGNORE_ALL);
                if (!variants.isEmpty()) candidates.put(key.getPrimaryKey(), variants);
            }
            // With zero or one group there is nothing to order, so the groups are returned as
            // found.
            if (candidates.size() < 2) return Iterables.concat(candidates.values());

            ArrayList<Collection<Object2LongMap.Entry<AEKey>>> ordered = new ArrayList<>(candidates.size());
            // Order the groups as the key counter's own variant groups are ordered.
            Reference2ObjectMap<Object, ?> groups =
                    ((KeyCounterAccessor) listing).molecularmanipulator$getVariantGroups();
            // Walks the counter's variant groups in their own iteration order and stops as soon as
            // every candidate group has been placed.
            for (Object primary : groups.keySet()) {
                Collection<Object2LongMap.Entry<AEKey>> variants = candidates.remove(primary);
                if (variants != null) ordered.add(variants);
                if (candidates.isEmpty()) break;
            }
            return Iterables.concat(ordered);
        }
    }
}
