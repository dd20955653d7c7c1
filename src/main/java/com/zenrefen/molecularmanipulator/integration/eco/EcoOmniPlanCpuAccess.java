/*
 * Adds the hooks ECO plan execution needs on a dispatch host: the exact crafting state, the task
 * map, physical and emitted amounts kept as BigInteger, and a refund snapshot restore. Each
 * default is a pass-through. Extract and push just run the supplied producer, guard returns the
 * physical inventory, and limit returns the requested amount unchanged. The provider scope runs
 * the submission directly, prepareBatch gives no admission, managed and paused report false, and
 * accepted ignores the call. An implementer overrides only the hooks whose behaviour it changes.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface EcoOmniPlanCpuAccess extends OmniCpuDispatchHost {
    OmniExactCraftingState ecoOmni$exactState();

    void ecoOmni$installExactState(OmniExactCraftingState state);

    Map<IPatternDetails, Object> ecoOmni$tasks();

    BigInteger ecoOmni$physicalAmount(AEKey key);

    void ecoOmni$storePhysical(AEKey key, BigInteger amount);

    void ecoOmni$queueEmitted(AEKey key, BigInteger amount);

    void ecoOmni$restoreRefundSnapshot(CompoundTag tag, HolderLookup.Provider registries);

    default boolean ecoOmni$managed() {
        return false;
    }

    default boolean ecoOmni$paused() {
        return false;
    }

    /**
     * By default every entry of the given task map is a candidate; the returned set is a view of
     * that map, not a copy.
     */
    default Set<Map.Entry<IPatternDetails, Object>> ecoOmni$candidates(
            Map<IPatternDetails, Object> synchronizedTasks) {
        return synchronizedTasks.entrySet();
    }

    default ICraftingInventory ecoOmni$guard(IPatternDetails pattern, ICraftingInventory physical) {
        return physical;
    }

    default KeyCounter[] ecoOmni$extract(
            IPatternDetails pattern, ICraftingInventory physical, Level level, KeyCounter emitted,
            KeyCounter ownedInputs, Supplier<KeyCounter[]> producer) {
        return producer.get();
    }

    default KeyCounter[] ecoOmni$previewExtract(
            IPatternDetails pattern, ICraftingInventory physical, Level level, KeyCounter emitted,
            KeyCounter ownedInputs, Supplier<KeyCounter[]> producer) {
        // Previews reuse the real extract by default, so overriding ecoOmni$extract also changes
        // previews unless this is overridden as well.
        return ecoOmni$extract(pattern, physical, level, emitted, ownedInputs, producer);
    }

    default <T> T ecoOmni$withProviderScope(Supplier<T> submission) {
        return submission.get();
    }

    @Nullable
    default OmniCapacityAdmission ecoOmni$prepareBatch(OmniCapacityRequest request) {
        return null;
    }

    default BigInteger ecoOmni$limit(IPatternDetails pattern, BigInteger requested) {
        return requested;
    }

    /**
     * The default returns whatever the producer returns.
     */
    default boolean ecoOmni$pushProvider(
            ICraftingProvider provider, IPatternDetails pattern, KeyCounter[] inputs,
            Supplier<Boolean> producer) {
        return producer.get();
    }

    default void ecoOmni$accepted(IPatternDetails pattern, BigInteger amount) {
    }
}
