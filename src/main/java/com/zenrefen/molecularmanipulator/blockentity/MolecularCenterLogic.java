/*
 * Holds the controller's pattern inventory, decodes its stacks into AE2 pattern details and offers
 * them to the grid as a crafting provider. Any slot change updates the upload index, decodes every
 * slot again and saves the host. Loading from NBT does the same after dropping the whole index. A
 * push is never queued: the outputs for all copies, plus the expected remainders, go into the
 * grid's storage in one delivery. The batch limit reports how many crafts that storage can still
 * take, and patterns are offered and crafted only while the host's structure is formed.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.ItemDefinition;
import appeng.me.helpers.MachineSource;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.crafting.MolecularBatchDispatchContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularRemainderContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularReusableBatchPlan;
import com.zenrefen.molecularmanipulator.crafting.PatternUploadIndex;
import com.zenrefen.molecularmanipulator.integration.ae2.MolecularBatchCraftingProvider;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Sequence Array's pattern store: one slot per active pattern page slot, the patterns decoded
 * from them, and an index of where each pattern sits for uploads. It is its node's crafting
 * provider and crafts each push at once into the grid's storage.
 */
public class MolecularCenterLogic implements InternalInventoryHost, ICraftingProvider, MolecularBatchCraftingProvider {
    /**
     * The three AE2 encoded pattern items that isSupportedPattern accepts; any other stack is not
     * a supported pattern.
     */
    public static final List<ItemDefinition<Item>> PATTERN_TYPES =
            List.of(AEItems.CRAFTING_PATTERN, AEItems.PROCESSING_PATTERN, AEItems.SMITHING_TABLE_PATTERN);
    private static final String PATTERNS = "patterns";

    private final MolecularCenterBlockEntity host;
    /**
     * Sized once from the configured active slot count when the logic is built; this object is the
     * inventory's host, so every slot change arrives in onChangeInventory.
     */
    private final AppEngInternalInventory patternInventory =
            new AppEngInternalInventory(this, ModConfig.activePatternSlots());
    /**
     * Decoded details in slot order, rebuilt in full by updatePatterns; getAvailablePatterns
     * returns this list object itself rather than a copy.
     */
    private final List<IPatternDetails> patterns = new ArrayList<>();
    private final PatternUploadIndex uploadIndex = new PatternUploadIndex();

    MolecularCenterLogic(MolecularCenterBlockEntity host) {
        this.host = host;
    }

    public static boolean isSupportedPattern(ItemStack stack) {
        return PATTERN_TYPES.stream().anyMatch(type -> type.is(stack));
    }

    public InternalInventory getFullPatternInventory() {
        return patternInventory;
    }

    /** Compared with the item's components less the encoding player, so two encodings of different recipes differ. */
    public boolean containsUploadPattern(ItemStack pattern) {
        return uploadIndex.contains(patternInventory, ModConfig.activePatternSlots(), pattern);
    }

    /** The first empty slot, or -1 when every slot holds a pattern. */
    public int firstUploadSlot() {
        return uploadIndex.firstEmptySlot(patternInventory, ModConfig.activePatternSlots());
    }

    public void invalidateUploadIndex() {
        uploadIndex.invalidate();
    }

    /** Decodes every stored pattern again; stacks that decode to nothing are skipped. */
    public void updatePatterns() {
        patterns.clear();
        // Without a level nothing can be decoded, so the list stays empty and the grid is not told
        // about the change.
        if (host.getLevel() == null) return;
        // Empty slots and stacks that fail to decode leave no gap, e.g. patterns in slots 0 and 3
        // where slot 3 fails to decode give a one-entry list.
        for (int slot = 0; slot < patternInventory.size(); slot++) {
            ItemStack stack = patternInventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            IPatternDetails details = PatternDetailsHelper.decodePattern(AEItemKey.of(stack), host.getLevel());
            if (details != null) patterns.add(details);
        }
        // Reached only after a full rebuild with a level, so the grid is asked to re-read the
        // patterns each time they are recomputed.
        ICraftingProvider.requestUpdate(host.getMainNode());
    }

    /** Offered only while formed. */
    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return host.isFormed() ? patterns : List.of();
    }

    /**
     * Crafts one of its patterns at once while formed and on a grid: the outputs of every copy of
     * the batch open for this push, with the remainders expected for it, go into the grid's
     * storage. When not all of them fit, what went in is taken back and the push is refused.
     */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        var storage = gridStorage();
        // Refused when unformed, off a grid, or when the pattern is not among the decoded ones by
        // IPatternDetails equality.
        if (storage == null || !patterns.contains(patternDetails)) return false;
        // Each output amount is multiplied by the number of copies the dispatch context reports
        // for this push.
        var results = outputs(patternDetails, MolecularBatchDispatchContext.copies(patternDetails, inputHolder));
        KeyCounter remainders = MolecularRemainderContext.expected(patternDetails, inputHolder);
        // Remainders are summed into the same map, so a key that is both an output and a remainder
        // is delivered as one amount.
        if (remainders != null) for (var remainder : remainders) results.addTo(remainder.getKey(), remainder.getLongValue());
        var delivery = MolecularAutoCraftOutput.deliver(results, new Object2LongOpenHashMap<>(), storage);
        // A take-back that fell short leaves the delivery committed with a recovery: still refused.
        return delivery.committed() && delivery.recovery().isEmpty();
    }

    /** The grid's storage as the outputs' destination while formed and on a grid; null otherwise. */
    @Nullable
    private MolecularAutoCrafterHost.OutputDestination gridStorage() {
        IGrid grid = host.getGrid();
        return host.isFormed() && grid != null
                ? MolecularAutoCraftOutput.network(grid.getStorageService().getInventory(), new MachineSource(host)) : null;
    }

    /**
     * Sums amount times copies per key, so repeated output keys merge; e.g. outputs 4 X and 1 Y
     * with 3 copies give X=12 and Y=3. Math.multiplyExact throws ArithmeticException instead of
     * wrapping when a product passes Long.MAX_VALUE.
     */
    private static Object2LongOpenHashMap<AEKey> outputs(IPatternDetails pattern, long copies) {
        Object2LongOpenHashMap<AEKey> outputs = new Object2LongOpenHashMap<>();
        for (GenericStack output : pattern.getOutputs()) {
            outputs.addTo(output.what(), Math.multiplyExact(output.amount(), copies));
        }
        return outputs;
    }

    @Override
    public boolean isBusy() {
        // Every push finishes inside pushPattern, so there is never pending work to report.
        return false;
    }

    @Override
    public boolean molecularmanipulator$supportsBatching(IPatternDetails pattern) {
        // Any decoded pattern qualifies here; formed and grid state are checked later by the batch
        // limit, which is 0 without them, and by pushPattern.
        return patterns.contains(pattern);
    }

    @Override
    public boolean molecularmanipulator$supportsReusableBatching(IPatternDetails pattern) {
        // Reusable batching is never offered, and the validation below matches that by always
        // rejecting.
        return false;
    }

    /** The crafts whose outputs the grid's storage takes beside the queued ones; 0 unless formed and on a grid. */
    @Override
    public long molecularmanipulator$getBatchLimit(IPatternDetails pattern, KeyCounter queuedOutputs) {
        var storage = gridStorage();
        if (storage == null) return 0L;
        // Starts unbounded, so a pattern with no outputs yields Long.MAX_VALUE.
        long limit = Long.MAX_VALUE;
        for (var output : outputs(pattern, 1L).object2LongEntrySet()) {
            // A simulated insert of Long.MAX_VALUE gives how much of the key the storage would
            // take now; outputs of that key already queued are subtracted from it.
            long room = storage.insert(output.getKey(), Long.MAX_VALUE, Actionable.SIMULATE)
                    - queuedOutputs.get(output.getKey());
            // The tightest output decides. E.g. 2 X per craft, with storage taking 100 X and 10
            // queued: room 90, and 90 / 2 = 45 crafts. Negative room clamps to 0 crafts.
            limit = Math.min(limit, Math.max(0L, room) / output.getLongValue());
        }
        return limit;
    }

    @Override
    public ReusableValidation molecularmanipulator$validateReusableBatch(IPatternDetails pattern,
            MolecularReusableBatchPlan plan, UUID jobId) {
        return ReusableValidation.REJECTED;
    }

    /** The centre keeps no buffer: what it crafts goes straight into the grid. */
    @Override
    public boolean molecularmanipulator$canBufferRefund(IPatternDetails pattern, KeyCounter refund) {
        return false;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        // Index first, then decode, then save, so the index and the decoded list both match the
        // inventory before the host persists.
        uploadIndex.slotChanged(inventory, slot);
        updatePatterns();
        host.saveChanges();
    }

    void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.writeToNBT(tag, PATTERNS, registries);
    }

    void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.readFromNBT(tag, PATTERNS, registries);
        // Every slot was replaced at once, so the whole index is dropped instead of being updated
        // slot by slot.
        invalidateUploadIndex();
        updatePatterns();
    }
}
