/*
 * Runs the Omni Computation core: a crafting CPU owned by this block entity, ticked by it on its
 * grid and found again through a static owner map. The structure flag is recomputed when the core
 * becomes ready and every 20 game ticks. That flag gates planning lookups, the wireless link state
 * and the dispatch ledger. Job admission, storage reservation and per-tick dispatch budgets all
 * come from the star computation network of the current grid, and one server-wide budget paces
 * dispatch across every core. The CPU's crafting state is saved under its own sub-tag.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.networking.IGrid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.crafting.OmniCpuResources;
import com.zenrefen.molecularmanipulator.crafting.OmniDispatchBudgetLedger;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniDispatchAllowance;
import com.zenrefen.molecularmanipulator.integration.ae2.OmniCpuStorage;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationNetwork;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Omni Computation core. It checks its structure when it becomes ready and once a second, and
 * counts the crafting calculations planned through it. It owns one crafting CPU, ticks it on its
 * grid, and shares out that CPU's dispatch budget, storage and new jobs by the benefits of the best
 * star computation engine on the grid.
 */
public class OmniComputationCoreBlockEntity extends SequenceWirelessMachineBlockEntity {
    /**
     * Maps each core's CPU back to its core; keys are weak, and setRemoved also removes the entry
     * explicitly.
     */
    private static final Map<CraftingCPUCluster, OmniComputationCoreBlockEntity> OWNERS = new WeakHashMap<>();
    /** Paces capacity-mode dispatch across every core on the server. */
    private static final OmniDispatchBudgetLedger.ServerBudget SERVER_BUDGET = new OmniDispatchBudgetLedger.ServerBudget();

    /**
     * The co-processor count is read through a supplier from the grid's star computation
     * cpuParallel, so it follows the current grid rather than the grid at construction.
     */
    private final CraftingCPUCluster cpu = new CraftingCPUCluster(getMainNode(), this, this::setChanged,
            () -> OmniCpuResources.coProcessors(StarComputationNetwork.forGrid(getMainNode().getGrid()).cpuParallel()));
    private final OmniDispatchBudgetLedger<CraftingCPUCluster> dispatchLedger = new OmniDispatchBudgetLedger<>();
    private final OmniCpuResources.StorageBudget<CraftingCPUCluster> storage = new OmniCpuResources.StorageBudget<>();
    /**
     * Written only by refreshStructureNow.
     */
    private boolean formed;
    /**
     * Material calculations begun and not yet finished.
     */
    private int activeMaterialCalculations;

    public OmniComputationCoreBlockEntity(BlockPos pos, BlockState state) {
        // The idle power this core gives its wireless link is always 0.
        super(ModContent.OMNI_COMPUTATION_CORE_BE.get(), pos, state, () -> 0.0);
        OWNERS.put(cpu, this);
    }

    /** The core that owns a crafting CPU, or null for a CPU of no core. */
    @Nullable
    public static OmniComputationCoreBlockEntity ownerOf(@Nullable CraftingCPUCluster cluster) {
        var owner = cluster == null ? null : OWNERS.get(cluster);
        // A removed core counts as no owner even while its entry is still in the map.
        return owner == null || owner.isRemoved() ? null : owner;
    }

    /** The formed core on a grid that crafting calculations are planned through. */
    @Nullable
    public static OmniComputationCoreBlockEntity findPlanningController(@Nullable IGrid grid) {
        if (grid == null) return null;
        for (var core : grid.getMachines(OmniComputationCoreBlockEntity.class)) {
            // Returns the first formed core that is not removed, in the grid's machine order;
            // unformed cores are skipped.
            if (!core.isRemoved() && core.isStructureFormed()) return core;
        }
        return null;
    }

    public CraftingCPUCluster getCpu() {
        return cpu;
    }

    /** The core's one CPU is its lane 0. */
    public long laneId(CraftingCPUCluster cluster) {
        // Any other cluster gets -1, which also makes canAcceptNewJob false for it.
        return cluster == cpu ? 0L : -1L;
    }

    public boolean canAcceptNewJob(CraftingCPUCluster cluster) {
        return cluster == cpu && OmniCpuResources.acceptsNewJob(
                StarComputationNetwork.forGrid(getMainNode().getGrid()), laneId(cluster) == 0L);
    }

    /** Reserves the CPU's bytes for a new job within the storage the engine's level gives; null when they don't fit. */
    @Nullable
    public OmniCpuResources.StorageBudget<CraftingCPUCluster>.Reservation reserveCpuStorage(CraftingCPUCluster cluster,
            BigInteger bytes) {
        // Bytes held by running jobs are read from the logic when it implements OmniCpuStorage;
        // otherwise nothing counts as occupied.
        var occupied = cpu.craftingLogic instanceof OmniCpuStorage held ? held.omni$occupiedStorageBytes() : BigInteger.ZERO;
        // The engine's storageBytes is the limit, and the one-entry map gives the CPU's current
        // occupancy to reserve against.
        return storage.reserve(StarComputationNetwork.forGrid(getMainNode().getGrid()).storageBytes(),
                Map.of(cpu, occupied), cluster, bytes);
    }

    /** This tick's dispatch budget for the CPU, shared out by the core's ledger under the server's pacing. */
    public OmniDispatchAllowance claimDispatchAllowance(CraftingCPUCluster cluster, long tick) {
        // Only the first claim of a tick sets up the ledger; later claims in the same tick draw on
        // the shares set then.
        if (dispatchLedger.needsTick(tick)) {
            dispatchLedger.beginTick(tick, StarComputationNetwork.forGrid(getMainNode().getGrid()), formed,
                    ModConfig.OMNI_DISPATCH_MAX_WORK_UNITS.get(), List.of(cpu));
            // The time limit is configured in microseconds, and multiplying by 1_000 gives
            // nanoseconds, e.g. 250 becomes 250_000.
            boolean serverTickBegun = SERVER_BUDGET.beginTick(tick, ModConfig.OMNI_COMPAT_DISPATCH_MAX_CALLS_PER_TICK.get(),
                    ModConfig.OMNI_COMPAT_DISPATCH_MAX_TIME_US.get() * 1_000L);
            dispatchLedger.registerServerLanes(tick, SERVER_BUDGET);
            // Priority is selected only when the server budget's beginTick returned true.
            if (serverTickBegun) SERVER_BUDGET.selectPriority();
        }
        return dispatchLedger.claim(cluster, tick, SERVER_BUDGET);
    }

    public boolean isStructureFormed() {
        return formed;
    }

    @Override
    protected boolean linkFormed() {
        return formed;
    }

    /** Only the structure core is registered, so a core is never a single block. */
    public boolean isSingleBlock() {
        return false;
    }

    /** The core builds no structure itself; its parts are placed by hand or by a package. */
    public boolean isBuilding() {
        return false;
    }

    public boolean isDismantling() {
        return false;
    }

    /** The structure check runs in one call, so it is never in progress between calls. */
    public boolean isStructureUpdating() {
        return false;
    }

    public int getActiveJobCount() {
        // One CPU, so the count is always 0 or 1.
        return cpu.isBusy() ? 1 : 0;
    }

    public int getActiveMaterialCalculations() {
        return activeMaterialCalculations;
    }

    public void beginMaterialCalculation() {
        activeMaterialCalculations++;
    }

    public void finishMaterialCalculation(long nanos) {
        // Clamped at 0, so a finish without a matching begin cannot drive the count negative.
        activeMaterialCalculations = Math.max(0, activeMaterialCalculations - 1);
    }

    public void refreshStructureNow() {
        formed = OmniComputationStructure.complete(level, worldPosition,
                getBlockState().getValue(HorizontalDirectionalBlock.FACING));
    }

    public OmniComputationStructure.StructureLayout getFoldingLayout() {
        return OmniComputationStructure.StructureLayout.STANDARD;
    }

    /** What the CPU still holds goes back to the grid before the core is taken away. */
    public void prepareRemovalRecovery() {
        cpu.craftingLogic.storeItems();
    }

    @Override
    public void onReady() {
        super.onReady();
        refreshStructureNow();
        refreshRemoteConnection();
    }

    public void serverTick() {
        // Every 20 game ticks, which is once a second at the normal tick rate.
        if (level.getGameTime() % 20L == 0L) {
            refreshStructureNow();
            refreshRemoteConnection();
        }
        var grid = getMainNode().getGrid();
        // tickCraftingLogic needs AE2's CraftingService implementation, so a grid with another
        // crafting service type leaves the CPU unticked.
        if (grid != null && grid.getCraftingService() instanceof CraftingService crafting) {
            cpu.craftingLogic.tickCraftingLogic(grid.getEnergyService(), crafting);
        }
    }

    @Override
    public void setRemoved() {
        // Deregistered before the base removal runs, so ownerOf stops finding this core.
        OWNERS.remove(cpu);
        super.setRemoved();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        var data = new CompoundTag();
        cpu.craftingLogic.writeToNBT(data, registries);
        // A separate sub-tag keeps the CPU's keys apart from the base class's keys.
        tag.put("cpu", data);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        // getCompound yields an empty tag when "cpu" is absent, so a save without it loads an
        // empty CPU.
        cpu.craftingLogic.readFromNBT(tag.getCompound("cpu"), registries);
    }
}
