/*
 * Drives the capacity dispatcher for one tick against a CPU and a crafting provider built in this
 * test. It then checks the inventory, the awaited outputs, the remaining crafts, the energy and
 * the CPU's dispatch ledger. Each tick registers one Target whose admission answers submit through
 * the function the test passes, so the accepting, refusing and throwing cases share one setup. The
 * Cpu reserves iron from its inventory, stages outputs through its ledger and lowers remaining
 * when the ledger commits. JUnit Jupiter builds a new instance for each test method, so cpu,
 * energy and pushed start fresh in every test.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.crafting.OmniDispatchBudgetLedger;
import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;
import com.zenrefen.molecularmanipulator.crafting.OmniExactInventory;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpuAccess;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Items;

/** The capacity dispatcher on a CPU given by the test: 2 iron make 1 gold, 8 crafts left, 10 iron held. */
class OmniCapacityDispatcherTest {
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_BLOCK);
    private static final AEItemKey GOLD = AEItemKey.of(Items.GOLD_BLOCK);
    /**
     * One craft takes 2 iron and makes 1 gold, and the stone key is the pattern's definition.
     */
    private final IPatternDetails pattern = new AEProcessingPattern(AEItemKey.of(Items.STONE),
            new GenericStack[] {new GenericStack(IRON, 2)}, new GenericStack[] {new GenericStack(GOLD, 1)});
    private final Cpu cpu = new Cpu();
    private final EnergyService energy = new EnergyService(1000, () -> 0);
    /**
     * The iron amounts the target reports as pushed, one entry for each submit that admits more
     * than zero.
     */
    private final List<Long> pushed = new ArrayList<>();

    /** Runs one dispatch tick at level 7 with a provider whose admission submits as the test says. */
    private void tick(Function<BigInteger, BigInteger> submit) {
        var level = TestGame.get().server().overworld();
        // The 100 injected here is what the 90 in the first test is measured against.
        energy.injectPower(100, Actionable.MODULATE);
        var crafting = new CraftingService();
        crafting.addProvider(new Target(submit));
        var ledger = new OmniDispatchBudgetLedger<Cpu>();
        var server = new OmniDispatchBudgetLedger.ServerBudget();
        // The same order as the ledger test: both budgets begun for tick 1, server lanes
        // registered, priority selected, and only then the CPU's lane claimed.
        ledger.beginTick(1, new StarComputationBenefits(7, false), true, 64, List.of(cpu));
        server.beginTick(1, 16, 2_000_000);
        ledger.registerServerLanes(1, server);
        server.selectPriority();
        // try-with-resources closes the allowance as soon as the dispatcher's tick returns.
        try (var allowance = ledger.claim(cpu, 1, server)) {
            new OmniCapacityDispatcher().tick(cpu, allowance, crafting, energy, level);
        }
    }

    @Test
    void pushesOneBatchWithinTheStock() {
        // Every craft offered is accepted. With 10 iron at 2 per craft, 5 crafts fit, so 10 iron
        // is pushed, 5 gold is awaited and 8 − 5 = 3 crafts remain.
        tick(crafts -> crafts);
        assertEquals(List.of(10L), pushed, "one batch of 5 crafts: all the iron held");
        assertEquals(0, cpu.inventory.list.get(IRON));
        assertEquals(5, cpu.waiting.list.get(GOLD));
        assertEquals(BigInteger.valueOf(3), cpu.remaining);
        // 10 of the 100 injected is drawn for this push.
        assertEquals(90, energy.getStoredPower(), 1e-9);
    }

    @Test
    void refusedPushGivesBackMaterialsAndEnergy() {
        // Nothing is admitted: the reserved iron returns to the inventory, nothing is awaited, and
        // remaining stays at 8 because no commit ran.
        tick(crafts -> BigInteger.ZERO);
        assertEquals(10, cpu.inventory.list.get(IRON));
        assertTrue(cpu.waiting.isEmpty());
        assertEquals(BigInteger.valueOf(8), cpu.remaining);
        // The 10 drawn is not put back into the energy service but kept in the ledger, saved as a
        // decimal string under dispatchEnergy.
        assertEquals("10", cpu.ledger.write(null).getString("dispatchEnergy"), "the energy drawn stays as credit");
        assertFalse(cpu.ledger.paused());
    }

    @Test
    void failureAfterSubmitKeepsOwnershipAndPauses() {
        // A throw after submit leaves the iron with the provider, so the ledger pauses, the 10
        // iron stays out of the inventory and 5 gold is still awaited.
        tick(crafts -> {
            throw new IllegalStateException("provider lost track");
        });
        assertTrue(cpu.ledger.paused());
        assertEquals(0, cpu.inventory.list.get(IRON), "the provider may hold the iron");
        assertEquals(5, cpu.waiting.list.get(GOLD));
    }

    /**
     * The provider side offers the one pattern and refuses every ordinary pushPattern, so any
     * delivery in these tests has to come through the capacity admission.
     */
    private final class Target implements appeng.api.networking.crafting.ICraftingProvider, OmniCapacityTarget {
        private final Function<BigInteger, BigInteger> submit;

        Target(Function<BigInteger, BigInteger> submit) {
            this.submit = submit;
        }

        @Override
        public OmniCapacityAdmission omniDispatch$prepareTarget(OmniCapacityRequest request) {
            return new OmniCapacityAdmission() {
                @Override
                public BigInteger maximumCrafts() {
                    return request.maximumCrafts();
                }

                @Override
                public BigInteger submit(BigInteger crafts) {
                    var accepted = submit.apply(crafts);
                    // Records the iron for the crafts asked, 2 per craft, and only when the
                    // function admits more than zero. For 5 crafts this adds 10.
                    if (accepted.signum() > 0) pushed.add(request.unitInputs()[0].get(IRON) * crafts.longValue());
                    return accepted;
                }
            };
        }

        @Override
        public List<IPatternDetails> getAvailablePatterns() {
            return List.of(pattern);
        }

        @Override
        public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
            return false;
        }

        @Override
        public boolean isBusy() {
            return false;
        }
    }

    /** The CPU side as the CPU mixin gives it: its inventory, awaited outputs, one task and its ledger. */
    private final class Cpu implements EcoOmniPlanCpuAccess {
        final ListCraftingInventory inventory = new ListCraftingInventory();
        final ListCraftingInventory waiting = new ListCraftingInventory();
        final OmniExactInventory stock = new OmniExactInventory();
        final OmniCpuDispatchLedger ledger = new OmniCpuDispatchLedger();
        final UUID job = UUID.randomUUID();
        /**
         * The tasks map holds only the test pattern, with a plain Object as its value.
         */
        final Map<IPatternDetails, Object> tasks = new LinkedHashMap<>(Map.of(pattern, new Object()));
        /**
         * The crafts still to dispatch, lowered only by the commit callback passed in
         * omniDispatch$stage.
         */
        BigInteger remaining = BigInteger.valueOf(8);

        Cpu() {
            inventory.insert(IRON, 10, Actionable.MODULATE);
        }

        @Override
        public boolean omniDispatch$enabled() {
            return true;
        }

        @Override
        public UUID omniDispatch$jobId() {
            return job;
        }

        @Override
        public boolean omniDispatch$stopped() {
            return ledger.paused();
        }

        @Override
        public ListCraftingInventory omniDispatch$inventory() {
            return inventory;
        }

        @Override
        public ICraftingInventory omniDispatch$physicalView() {
            // Wraps the list inventory with the exact stock, so reservations and the test's
            // asserts both read the same iron.
            return stock.wrap(inventory);
        }

        @Override
        public BigInteger omniDispatch$remaining(IPatternDetails task) {
            return remaining;
        }

        @Override
        public OmniCpuDispatchLedger.Energy omniDispatch$dispatchEnergy() {
            return ledger.energy();
        }

        @Override
        public Lease omniDispatch$reserveExact(Map<AEKey, BigInteger> required) {
            // Reservation goes through the ledger against the exact stock and the inventory. In
            // the refusal test this iron goes back to the inventory.
            return OmniCpuDispatchLedger.reserve(stock, inventory, required);
        }

        @Override
        public Accounting omniDispatch$stage(OmniCpuDispatchReceipt receipt) {
            // Outputs are staged into waiting, and the callback subtracts the committed crafts
            // from remaining. The refusal test shows remaining unchanged when nothing is admitted.
            return ledger.stage(waiting, null, receipt, actual -> remaining = remaining.subtract(actual.crafts()));
        }

        @Override
        public void omniDispatch$markDirty() {
        }

        @Override
        public void omniDispatch$pause(OmniCpuDispatchReceipt receipt, String reason) {
            // Pausing ignores the receipt and marks the ledger, which omniDispatch$stopped then
            // reports.
            ledger.pause(reason);
        }

        @Override
        public OmniExactCraftingState ecoOmni$exactState() {
            // No exact state is installed, and the store, queue and restore hooks below do
            // nothing, so only the list inventory and the ledger carry state.
            return null;
        }

        @Override
        public void ecoOmni$installExactState(OmniExactCraftingState state) {
        }

        @Override
        public Map<IPatternDetails, Object> ecoOmni$tasks() {
            return tasks;
        }

        @Override
        public BigInteger ecoOmni$physicalAmount(AEKey key) {
            return stock.amount(inventory, key);
        }

        @Override
        public void ecoOmni$storePhysical(AEKey key, BigInteger amount) {
        }

        @Override
        public void ecoOmni$queueEmitted(AEKey key, BigInteger amount) {
        }

        @Override
        public void ecoOmni$restoreRefundSnapshot(CompoundTag tag, HolderLookup.Provider registries) {
        }
    }
}
