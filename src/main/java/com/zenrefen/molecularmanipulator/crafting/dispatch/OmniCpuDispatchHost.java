/*
 * Hooks a crafting CPU exposes to a batched dispatcher. By default each hook reports disabled,
 * zero or null, or throws UnsupportedOperationException, so a CPU takes part only through the
 * methods it overrides. Lease and Accounting return objects that must be settled by commit,
 * refund, rollback or retain.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.service.CraftingService;

import com.zenrefen.molecularmanipulator.api.crafting.OmniBigIntegerBatchCallbacks;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;

public interface OmniCpuDispatchHost {

    default boolean omniDispatch$enabled() {
        return false;
    }

    default UUID omniDispatch$jobId() {
        return null;
    }

    default boolean omniDispatch$exactOrder() {
        return false;
    }

    default boolean omniDispatch$stopped() {
        return false;
    }

    default ListCraftingInventory omniDispatch$inventory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Defaults to the same inventory, so overriding only omniDispatch$inventory also changes this
     * view.
     */
    default ICraftingInventory omniDispatch$physicalView() {
        return omniDispatch$inventory();
    }

    default BigInteger omniDispatch$reservedInput(AEKey input) {
        return BigInteger.ZERO;
    }

    default BigInteger omniDispatch$remaining(IPatternDetails pattern) {
        return BigInteger.ZERO;
    }

    default OmniCpuDispatchLedger.Energy omniDispatch$dispatchEnergy() {
        throw new UnsupportedOperationException();
    }

    default ExactBatchToken omniDispatch$bigIntegerToken(Map<AEKey, BigInteger> demandPerCraft) {
        return null;
    }

    /**
     * The default runs nothing and reports 0.
     */
    default int omniDispatch$executeNativeSingle(
            IPatternDetails pattern, ICraftingProvider provider, CraftingService crafting, IEnergyService energy,
            Level level) {
        return 0;
    }

    /**
     * Adds confirmAccepted, which takes the amount actually accepted, to the batch callbacks.
     */
    interface ExactBatchToken extends OmniBigIntegerBatchCallbacks {

        void confirmAccepted(BigInteger actual);
    }

    default Lease omniDispatch$reserveExact(Map<AEKey, BigInteger> required) {
        throw new UnsupportedOperationException();
    }

    default Accounting omniDispatch$stage(OmniCpuDispatchReceipt contribution) {
        throw new UnsupportedOperationException();
    }

    default void omniDispatch$markDirty() {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike stage and markDirty, pausing silently does nothing by default.
     */
    default void omniDispatch$pause(OmniCpuDispatchReceipt receipt, String reason) {
    }

    default BigInteger omniDispatch$insertExact(UUID jobId, AEKey what, BigInteger amount, Actionable mode) {
        return BigInteger.ZERO;
    }

    interface Lease {

        void commit();

        /**
         * Variant that commits with the per-key amounts actually satisfied, instead of the whole
         * reservation.
         */
        void commit(Map<AEKey, BigInteger> satisfied);

        void refund();
    }

    interface Accounting {

        void commit();

        void commit(OmniCpuDispatchReceipt journal);

        void rollback();

        /**
         * A fourth outcome beside commit and rollback.
         */
        void retain();
    }
}
