package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.ItemDefinition;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.zenrefen.molecularmanipulator.config.ModConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Sequence Array's pattern store: one slot per active pattern page slot, the patterns decoded
 * from them, and an index of where each pattern sits for uploads.
 */
public class MolecularCenterLogic implements InternalInventoryHost, ICraftingProvider {
    public static final List<ItemDefinition<Item>> PATTERN_TYPES =
            List.of(AEItems.CRAFTING_PATTERN, AEItems.PROCESSING_PATTERN, AEItems.SMITHING_TABLE_PATTERN);
    private static final String PATTERNS = "patterns";

    private final MolecularCenterBlockEntity host;
    private final AppEngInternalInventory patternInventory =
            new AppEngInternalInventory(this, ModConfig.activePatternSlots());
    private final List<IPatternDetails> patterns = new ArrayList<>();
    /** The stored patterns; rebuilt on the next lookup after any change. */
    @Nullable
    private Set<AEItemKey> uploadIndex;

    MolecularCenterLogic(MolecularCenterBlockEntity host) {
        this.host = host;
    }

    public static boolean isSupportedPattern(ItemStack stack) {
        return PATTERN_TYPES.stream().anyMatch(type -> type.is(stack));
    }

    public InternalInventory getFullPatternInventory() {
        return patternInventory;
    }

    /** Compared with the item's components, so two encodings of different recipes differ. */
    public boolean containsUploadPattern(ItemStack pattern) {
        return !pattern.isEmpty() && uploadIndex().contains(AEItemKey.of(pattern));
    }

    /** The first empty slot, or -1 when every slot holds a pattern. */
    public int firstUploadSlot() {
        for (int slot = 0; slot < patternInventory.size(); slot++) {
            if (patternInventory.getStackInSlot(slot).isEmpty()) return slot;
        }
        return -1;
    }

    public void invalidateUploadIndex() {
        uploadIndex = null;
    }

    private Set<AEItemKey> uploadIndex() {
        if (uploadIndex == null) {
            uploadIndex = new HashSet<>();
            for (int slot = 0; slot < patternInventory.size(); slot++) {
                ItemStack stack = patternInventory.getStackInSlot(slot);
                if (!stack.isEmpty()) uploadIndex.add(AEItemKey.of(stack));
            }
        }
        return uploadIndex;
    }

    /** Decodes every stored pattern again; stacks that decode to nothing are skipped. */
    public void updatePatterns() {
        patterns.clear();
        if (host.getLevel() == null) return;
        for (int slot = 0; slot < patternInventory.size(); slot++) {
            ItemStack stack = patternInventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            IPatternDetails details = PatternDetailsHelper.decodePattern(AEItemKey.of(stack), host.getLevel());
            if (details != null) patterns.add(details);
        }
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    /** The centre's crafting is not part of this build; it takes no push. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        invalidateUploadIndex();
        updatePatterns();
        host.saveChanges();
    }

    void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.writeToNBT(tag, PATTERNS, registries);
    }

    void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.readFromNBT(tag, PATTERNS, registries);
        invalidateUploadIndex();
        updatePatterns();
    }
}
