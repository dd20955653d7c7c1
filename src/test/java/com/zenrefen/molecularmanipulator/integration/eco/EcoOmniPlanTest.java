/*
 * Tests the link between ECO planning and Omni CPUs, using one processing pattern that turns two
 * iron blocks into one gold block. The plan and result helpers build an AE2 CraftingPlan and an
 * ECO SUCCESS result for a given amount of gold. One test round-trips an execution ledger through
 * a saved tag with amounts beyond a long. Another shows that a plain ECO CPU is neither admitted
 * nor treated as Omni. The last ticks a parent order that splits a big request into children,
 * while a scripted host refuses the first child once.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import appeng.api.config.CpuSelectionMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.service.CraftingService;
import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;
import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.execution.cpu.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.grid.crafting.planner.ECOBigOrderPlanner;
import cn.dancingsnow.neoecoae.grid.crafting.planner.ae2.ECOExactCraftingPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.PlanningStatus;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternLogic;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;

/** ECO plans on Omni CPUs: 2 iron make 1 gold. */
class EcoOmniPlanTest {
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_BLOCK);
    private static final AEItemKey GOLD = AEItemKey.of(Items.GOLD_BLOCK);
    /**
     * 2^70 is larger than Long.MAX_VALUE (2^63 - 1), so amounts built on it exist only as
     * BigInteger.
     */
    private static final BigInteger HUGE = BigInteger.TWO.pow(70);
    /**
     * The pattern's definition key is a stone item. Its single input is two iron blocks and its
     * single output is one gold block.
     */
    private final IPatternDetails pattern = new AEProcessingPattern(AEItemKey.of(Items.STONE),
            new GenericStack[] {new GenericStack(IRON, 2)}, new GenericStack[] {new GenericStack(GOLD, 1)});

    /**
     * Lists 2 iron per gold as used, no emitted or missing items, and the pattern run once per
     * gold. For example, plan(1000) lists 2000 iron and 1000 runs.
     */
    private CraftingPlan plan(long gold) {
        var used = new KeyCounter();
        used.add(IRON, 2 * gold);
        return new CraftingPlan(new GenericStack(GOLD, gold), 64, false, false, used, new KeyCounter(), new KeyCounter(),
                Map.of(pattern, gold));
    }

    /**
     * Always a SUCCESS result with a fresh random id, wrapping plan(gold).
     */
    private ECOPlanningResult result(long gold) {
        return new ECOPlanningResult(PlanningStatus.SUCCESS, plan(gold), List.of(), 0, List.of(), List.of(), 0,
                UUID.randomUUID(), "test");
    }

    @Test
    void executionLedgerSurvivesSavingWithAmountsPastALong() {
        var level = TestGame.get().server().overworld();
        var confirmed = result(1000);
        // The exact amounts set here override the long-based plan: the pattern runs 2^70 times and
        // uses 2^71 iron, against the plan's 1000 runs and 2000 iron.
        confirmed.setExactPatternTimes(Map.of(pattern, PlannerAmount.of(HUGE)));
        confirmed.setExactMaterials(Map.of(IRON, PlannerAmount.of(HUGE.shiftLeft(1))), Map.of(), Map.of());
        var execution = EcoOmniPlanBridge.prepare(new ECOExactCraftingPlan(confirmed, false)).start(List.of(pattern));

        var tag = execution.write(level.registryAccess());
        // Read gets the same pattern list and a pattern-to-HUGE map alongside the saved tag.
        var restored = EcoOmniPlanExecution.read(tag, level.registryAccess(), level, List.of(pattern), Map.of(pattern, HUGE));
        assertEquals(Map.of(pattern, HUGE), restored.remainingByPattern());
        // Worked example: 2^71 iron minus the 2000 listed by plan(1000) gives the expected
        // deferred stock.
        assertEquals(Map.of(IRON, HUGE.shiftLeft(1).subtract(BigInteger.valueOf(2000))), restored.deferredStock(),
                "the exact iron past what the AE2 plan lists waits as deferred stock");
    }

    @Test
    void admissionRefusesACpuThatIsNoOmniAllocator() {
        // Called only so the game is running and its registrations exist; the return value is not
        // needed.
        TestGame.get();
        assertNotNull(ECOFastPathFacade.resolveProvider(new MatterFabricationPatternLogic()),
                "the start registered the fabrication well's fast path with ECO");
        var exact = new ECOExactCraftingPlan(result(4), false);
        assertTrue(EcoOmniPlanBridge.owns(exact));
        // A CPU built directly with CpuSelectionMode.ANY is not an Omni allocator, even though the
        // bridge owns this plan.
        assertFalse(EcoOmniPlanAdmission.supports(new ECOCraftingCPU(CpuSelectionMode.ANY), exact));
        assertFalse(EcoOmniPlanMenu.isOmni(new ECOCraftingCPU(CpuSelectionMode.ANY)));
    }

    @Test
    void parentOrderSubmitsItsChildrenAndRetriesARefusedOne() {
        TestGame.get();
        var grid = new Grid();
        ((CraftingService) grid.getCraftingService()).addProvider(new Provider());
        var request = new ECOBigOrderRequest(GOLD, BigInteger.TEN, false, new ECOPlannerOptions(false, false, Set.of(), false),
                Map.of());
        // The planner answers at once and caps each child at 4 gold. A request for 10 therefore
        // splits into children of 4, 4 and 2.
        var order = new EcoOmniParentOrder(UUID.randomUUID(), request, IActionSource.empty(),
                (on, goal, candidate, storage, options) -> CompletableFuture.completedFuture(
                        new ECOBigOrderPlanner.Answer(result(Math.min(candidate, 4)), false, false)));
        var host = new Host(grid);
        host.refuse = true;
        var children = new ArrayList<Long>();
        // At most 200 ticks, so the test still ends if the order never becomes terminal.
        for (int tick = 0; tick < 200 && !order.terminal(); tick++) {
            order.tick(host);
            // While a child runs, the parent's output amount is recorded and the delivery is
            // reported at once, which lets the next child be planned.
            if (order.running()) {
                children.add(order.output().amount());
                order.childDelivered();
            }
        }
        // Trace: the first 4 is refused with CPU_BUSY and offered again. Then 4 is accepted, 4
        // more is accepted, and the last 2 is accepted. That is four offers for three children.
        assertEquals(List.of(4L, 4L, 4L, 2L), host.offered, "the first child is refused, then offered again");
        // What remains when each child starts: 10, then 10 - 4 = 6, then 6 - 4 = 2.
        assertEquals(List.of(10L, 6L, 2L), children, "while a child runs, the parent shows what remains");
        assertTrue(order.terminal());
    }

    /**
     * Offers the pattern but never accepts a push and is never busy, since these tests only need
     * the pattern to be available.
     */
    private final class Provider implements ICraftingProvider {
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

    /** The CPU side as the parent-order mixin gives it; it refuses the first child when told to. */
    private static final class Host implements EcoOmniParentOrder.Host {
        final IGrid grid;
        /**
         * Every amount offered to submitChild, including a refused one, in the order offered.
         */
        final List<Long> offered = new ArrayList<>();
        boolean refuse;

        Host(IGrid grid) {
            this.grid = grid;
        }

        @Override
        public IGrid ecoParent$grid() {
            return grid;
        }

        @Override
        public MinecraftServer ecoParent$server() {
            return TestGame.get().server();
        }

        @Override
        public long ecoParent$storage() {
            // 1 << 20 is 1,048,576.
            return 1 << 20;
        }

        @Override
        public boolean ecoParent$flushInventory() {
            return true;
        }

        @Override
        public ICraftingSubmitResult ecoParent$submitChild(ICraftingPlan plan, IActionSource source) {
            offered.add(plan.finalOutput().amount());
            // The refusal fires once: the flag is cleared before CPU_BUSY is returned, so every
            // later child succeeds.
            if (refuse) {
                refuse = false;
                return CraftingSubmitResult.CPU_BUSY;
            }
            return CraftingSubmitResult.SUCCESS;
        }

        @Override
        public void ecoParent$dirty() {
        }
    }
}
