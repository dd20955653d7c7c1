/*
 * Offers AE2 processing patterns that turn each orderable building type's material list into one
 * fresh building package, and fulfils them without a real crafting step. pushPattern checks that
 * the supplied ingredients exactly match and increments a per-type pending count. serverTick then
 * inserts pending packages into network storage, keeping whatever does not fit. The pending counts
 * are saved with the block, and addAdditionalDrops moves them onto a dropped assembler item.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.me.helpers.MachineSource;

import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingType;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Offers one processing pattern per orderable building type, turning the
 * building's materials into a fresh building package.
 */
public final class FoldingAssemblerBlockEntity extends AENetworkedBlockEntity
        implements ICraftingProvider {
    /**
     * Cap on pending packages summed over all types; isBusy reports busy at this total or above.
     */
    private static final long MAXIMUM_PENDING = 64;
    /**
     * Packages accepted but not yet inserted, by type; only positive counts are kept, since full
     * inserts remove the entry and loading skips zero.
     */
    private final EnumMap<BuildingType, Long> pending = new EnumMap<>(BuildingType.class);
    /**
     * Lazily built cache; it stays null until the first getAvailablePatterns call.
     */
    private List<IPatternDetails> patterns;

    public FoldingAssemblerBlockEntity(final BlockPos pos, final BlockState state) {
        super(BuildingContent.ASSEMBLER_BE.get(), pos, state);
        // Registers this block entity as a crafting provider on its grid node.
        getMainNode().setIdlePowerUsage(2.0D).addService(ICraftingProvider.class, this);
    }

    @Override
    public void onReady() {
        super.onReady();
        // Asks the grid to query the patterns again once the node is ready.
        ICraftingProvider.requestUpdate(getMainNode());
    }

    /**
     * Built once: materials become input stacks, the single output is one fresh package, and the
     * pattern is encoded then decoded to get grid-usable details. A type whose decode returns null
     * is left out, and decoding needs the level.
     */
    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        if (patterns == null) {
            final var result = new ArrayList<IPatternDetails>();
            for (final BuildingType type : BuildingType.orderable()) {
                final var inputs = type.materials().entrySet().stream()
                        .map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList();
                final var output = new GenericStack(AEItemKey.of(BuildingPackage.fresh(type)), 1);
                final ItemStack encoded = PatternDetailsHelper.encodeProcessingPattern(inputs, List.of(output));
                final IPatternDetails decoded = PatternDetailsHelper.decodePattern(encoded, level);
                if (decoded != null) {
                    result.add(decoded);
                }
            }
            patterns = List.copyOf(result);
        }
        return patterns;
    }

    @Override
    public boolean isBusy() {
        // Busy while the node is inactive or the pending total is at least 64, for example 40 of
        // one type and 24 of another.
        return !getMainNode().isActive()
                || pending.values().stream().mapToLong(Long::longValue).sum() >= MAXIMUM_PENDING;
    }

    @Override
    public boolean pushPattern(final IPatternDetails pattern, final KeyCounter[] inputHolder) {
        // Rejects unknown patterns, and rejects all pushes while busy.
        if (isBusy() || !getAvailablePatterns().contains(pattern)) {
            return false;
        }
        // Accept only inputs that exactly match the building type's materials.
        final ItemStack stack = ((AEItemKey) pattern.getPrimaryOutput().what()).toStack();
        // The type is read back from the pattern's package output; null means the output is not a
        // building package.
        final BuildingType type = BuildingPackage.type(stack);
        if (type == null) {
            return false;
        }
        final var supplied = new KeyCounter();
        // Merges every input slot into one counter before comparing.
        for (final KeyCounter counter : inputHolder) {
            supplied.addAll(counter);
        }
        final Map<AEItemKey, Long> expected = type.materials();
        // Two passes check the inputs. First, each supplied key must be an item with the exact
        // expected amount, and the -1 default rejects extras. Second, each expected item must be
        // supplied in full. With materials of 8 stone and 4 glass, supplying only the 8 stone
        // fails the second pass, and an extra dirt fails the first.
        for (final Object2LongMap.Entry<AEKey> entry : supplied) {
            if (!(entry.getKey() instanceof AEItemKey item)
                    || expected.getOrDefault(item, -1L) != entry.getLongValue()) {
                return false;
            }
        }
        for (final var entry : expected.entrySet()) {
            if (supplied.get(entry.getKey()) != entry.getValue()) {
                return false;
            }
        }
        // addExact throws on long overflow instead of wrapping; saveChanges persists the new
        // count.
        pending.merge(type, 1L, Math::addExact);
        saveChanges();
        return true;
    }

    public void serverTick() {
        final IGrid grid = getMainNode().getGrid();
        if (grid == null || !getMainNode().isActive() || pending.isEmpty()) {
            return;
        }
        // Iterates a copy because entries are removed or updated inside the loop. A partial insert
        // keeps the rest: 5 pending with 3 inserted leaves 2.
        for (final BuildingType type : List.copyOf(pending.keySet())) {
            final long amount = pending.get(type);
            // MachineSource attributes the insertion to this machine.
            final long inserted = grid.getStorageService()
                    .getInventory().insert(AEItemKey.of(BuildingPackage.fresh(type)), amount,
                            Actionable.MODULATE, new MachineSource(this));
            if (inserted > 0) {
                if (inserted == amount) {
                    pending.remove(type);
                } else {
                    pending.put(type, amount - inserted);
                }
                saveChanges();
            }
        }
    }

    @Override
    public void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        final var contents = new CompoundTag();
        // Packages not yet inserted into the network.
        pending.forEach((type, count) -> contents.putLong(type.id, count));
        tag.put("folding_pending", contents);
    }

    @Override
    public void loadTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        // Cleared first so types missing from the tag do not keep stale counts.
        pending.clear();
        final var contents = tag.getCompound("folding_pending");
        for (final BuildingType type : BuildingType.values()) {
            // getLong reads 0 for an absent type, so absent types are skipped.
            final long count = contents.getLong(type.id);
            if (count > 0) {
                pending.put(type, count);
            }
        }
    }

    public boolean hasPendingPackages() { return !pending.isEmpty(); }

    /**
     * Leaves the drops untouched when nothing is pending. Otherwise it replaces the whole list
     * with one assembler item whose block-entity data holds the saved pending counts, with the
     * grid node data removed.
     */
    public void addAdditionalDrops(final Level level, final BlockPos pos,
            final List<ItemStack> drops) {
        if (pending.isEmpty()) {
            return;
        }
        // Keep pending packages on the dropped item, without the grid node data.
        final var contents = new CompoundTag();
        saveAdditional(contents, level.registryAccess());
        contents.remove("proxy");
        final ItemStack stack = new ItemStack(BuildingContent.ASSEMBLER_ITEM.get());
        BlockItem.setBlockEntityData(stack, getType(), contents);
        drops.clear();
        drops.add(stack);
    }
}
