/*
 * Builds, once, a level 7 star computation engine with a drive, an Omni core and a Sequence Array
 * on one grid, then runs obsidian jobs through the core's CPU. core() does the costly setup and
 * caches the block entity in a static field, so every test shares one grid and its storage.
 * Because of that, each test compares stored counts against a reading it takes before its job.
 * plan() adds a job's inputs to storage and builds the matching plan, and stored() reads a count
 * back.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.crafting.CraftingPlan;
import appeng.hooks.ticking.TickHandler;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.PlanningStatus;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.client.MolecularAutoCrafterTest;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceArrayPatternUpload;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanMenu;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * The Omni core's CPU in play, on the grid of a level 7 star engine: a drive beside the engine's port, the core
 * east of it and a Sequence Array west of it crafting two obsidian from a diamond and a stone.
 */
class OmniCoreCraftingTest {
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey OBSIDIAN = AEItemKey.of(Items.OBSIDIAN);
    /**
     * Set by core() once the core is found. Later calls return it without building again.
     */
    private static OmniComputationCoreBlockEntity core;

    /**
     * The shared server, which every test in the class ticks.
     */
    private final MinecraftServer server = TestGame.get().server();

    /** Built once: the player lights the engine's rings, buys its research and pays its upgrades up to level 7. */
    private static synchronized OmniComputationCoreBlockEntity core() throws Exception {
        if (core != null) return core;
        MinecraftServer server = TestGame.get().server();
        TickHandler.instance();
        ServerLevel level = server.overworld();
        // Far from the other tests' build sites, so the engine's grid joins no other structure.
        BlockPos at = new BlockPos(-5200, 120, -5200);
        var engine = StarComputationEngineTest.build(level, at);
        ServerPlayer player = playerAt(level, at, "omni crafter");
        click(player, at);
        // Closes whatever menu the click on the engine opened, so the clicks that follow act on
        // blocks.
        player.closeContainer();
        // Two blocks north of the engine's position.
        BlockPos drive = at.offset(0, 0, -2);
        level.setBlockAndUpdate(drive, AEBlocks.DRIVE.defaultBlockState());
        // Clicking the drive with each item puts it in: the creative star signal disk first, then
        // a 1k item cell.
        for (ItemStack disk : List.of(new ItemStack(ModContent.CREATIVE_STAR_SIGNAL_DISK.get()), AEItems.ITEM_CELL_1K.stack())) {
            player.setItemInHand(InteractionHand.MAIN_HAND, disk);
            click(player, drive);
        }
        for (var anchors : Map.of(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), 90, ModContent.QUANTUM_STAR_POSITION_ANCHOR.get(), 81,
                ModContent.TERMINAL_STAR_POSITION_ANCHOR.get(), 9).entrySet()) {
            // Added in stacks of at most 64: 90 becomes 64 + 26, 81 becomes 64 + 17, and 9 stays
            // one stack.
            for (int left = anchors.getValue(); left > 0; left -= 64) player.getInventory().add(new ItemStack(anchors.getKey(), Math.min(64, left)));
        }
        // Power is injected up front, before any upgrade starts.
        engine.getMainNode().getGrid().getEnergyService().injectPower(20_000_000, Actionable.MODULATE);
        var commands = server.getCommands().getDispatcher();
        var source = new CommandSourceStack(player);
        for (int target = 1; target <= 7; target++) {
            // Research is unlocked just before the level that needs it: foundation and material
            // before level 4, quantum before level 7. Other levels unlock nothing.
            for (String research : target == 4 ? List.of("foundation", "material") : target == 7 ? List.of("quantum") : List.<String>of()) {
                commands.execute("starresearch unlock molecularmanipulator:" + research, source);
            }
            // Each upgrade must start. On failure the message carries the engine's upgrade status.
            assertTrue(engine.startUpgrade(target, player), "level " + target + ": " + engine.getUpgradeStatus());
            // Ticks until the upgrade stops running, at most 200, so the next level starts from a
            // finished one.
            for (int tick = 0; tick < 200 && engine.isUpgradeRunning(); tick++) server.tickServer();
        }
        assertEquals(7, engine.getBenefits().level());

        // The core on its gold casing, the array's controller on stone under its molecular core.
        var blocks = List.of(Blocks.GOLD_BLOCK, ModContent.OMNI_COMPUTATION_CORE.get(), Blocks.STONE,
                ModContent.MOLECULAR_CENTER_CONTROLLER.get(), Blocks.IRON_BLOCK);
        // Paired by index with the blocks: the gold casing under the core east of the drive, then
        // stone, controller and iron block stacked west of it.
        var cells = List.of(drive.east().below(), drive.east(), drive.west().below(), drive.west(), drive.west().above());
        for (int block = 0; block < blocks.size(); block++) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(blocks.get(block)));
            click(player, cells.get(block));
        }
        // Lets the new blocks join the engine's grid and the core form.
        for (int tick = 0; tick < 20; tick++) server.tickServer();
        // The grid the engine, the drive, the core and the array share now.
        IGrid grid = engine.getMainNode().getGrid();
        // The obsidian pattern is uploaded to the array through the grid. It must land there, or
        // the jobs below have no provider.
        assertTrue(SequenceArrayPatternUpload.uploadToSequenceArray(player, MolecularAutoCrafterTest.obsidianPattern(), grid));
        core = (OmniComputationCoreBlockEntity) level.getBlockEntity(drive.east());
        assertTrue(core.isStructureFormed());
        return core;
    }

    /** A plan for the obsidian of the given crafts, with the diamonds and stone put into the grid's storage. */
    private static CraftingPlan plan(IGrid grid, long crafts) {
        // Building the plan also stocks its inputs, one diamond and one stone per craft.
        var storage = grid.getStorageService().getInventory();
        storage.insert(DIAMOND, crafts, Actionable.MODULATE, IActionSource.empty());
        storage.insert(STONE, crafts, Actionable.MODULATE, IActionSource.empty());
        IPatternDetails pattern = grid.getCraftingService().getCraftingFor(OBSIDIAN).iterator().next();
        var used = new KeyCounter();
        used.add(DIAMOND, crafts);
        used.add(STONE, crafts);
        // Two obsidian per craft: 40 crafts give 80 obsidian from 40 diamonds and 40 stone.
        return new CraftingPlan(new GenericStack(OBSIDIAN, 2 * crafts), 64, false, false, used, new KeyCounter(),
                new KeyCounter(), Map.of(pattern, crafts));
    }

    private static long stored(IGrid grid, AEItemKey key) {
        // Reads a fresh view of the grid's stored stacks on every call.
        return grid.getStorageService().getInventory().getAvailableStacks().get(key);
    }

    @Test
    void theServerTicksTheCoresCpuThroughTheCapacityDispatcherWhichCraftsTheWholeJobAtOnce() throws Exception {
        var cpu = core().getCpu();
        IGrid grid = cpu.getGrid();
        // Storage is shared with the other test, so the gain is measured from this reading.
        long before = stored(grid, OBSIDIAN);
        assertTrue(cpu.submitJob(grid, plan(grid, 40), IActionSource.empty(), null).successful());
        // The job gets only three ticks, and finishing inside them is what the test checks.
        for (int tick = 0; tick < 3; tick++) server.tickServer();

        assertFalse(cpu.isBusy(), "the capacity dispatcher pushes the 40 crafts as one batch");
        // 40 crafts at two obsidian each: 80 more than before.
        assertEquals(before + 80, stored(grid, OBSIDIAN));
    }

    @Test
    void anEcoPlanSubmittedToTheCoresListedCpuRunsAndItsOutputStaysInTheGrid() throws Exception {
        IGrid grid = core().getCpu().getGrid();
        long obsidian = stored(grid, OBSIDIAN);
        long diamonds = stored(grid, DIAMOND);
        // The core's CPU is found among the grid's listed CPUs by EcoOmniPlanMenu.isOmni, the same
        // test the submit path uses.
        var cpu = grid.getCraftingService().getCpus().stream().filter(EcoOmniPlanMenu::isOmni).findFirst().orElseThrow();
        var plan = plan(grid, 5);
        // A successful planning result that wraps the plan. The same object is passed as both
        // confirmed results.
        var confirmed = new ECOPlanningResult(PlanningStatus.SUCCESS, plan, List.of(), 0, List.of(), List.of(), 0,
                UUID.randomUUID(), "test");
        var outcome = EcoOmniPlanMenu.submit(grid, cpu, plan, confirmed, confirmed,
                new ECOPlannerOptions(false, false, Set.of(), false), false, IActionSource.empty());
        // An empty reason marks a submission that was accepted.
        assertEquals("", outcome.reason());
        // Ticks until the CPU is free, at most 20.
        for (int tick = 0; tick < 20 && cpu.isBusy(); tick++) server.tickServer();

        assertFalse(cpu.isBusy());
        // 5 crafts give 10 obsidian. The 5 diamonds plan() put in are all used up, so the diamond
        // count is back to the earlier reading.
        assertEquals(obsidian + 10, stored(grid, OBSIDIAN));
        assertEquals(diamonds, stored(grid, DIAMOND));
    }
}
