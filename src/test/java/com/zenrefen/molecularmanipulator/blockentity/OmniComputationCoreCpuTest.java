/*
 * Builds an Omni Computation core in two ways, by deploying a package with the calibrator and by
 * placing its blocks by hand, then drives the core's crafting CPU directly. The first test checks
 * how core and CPU point at each other, the per-tick dispatch allowance, the storage limit and the
 * job count. The second submits a two-run plan and checks that a single server tick crafts it on
 * two providers. Both run on TestGame's shared server and read AE2's TickHandler.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Iterables;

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
import appeng.me.service.CraftingService;
import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.building.BuildingType;
import com.zenrefen.molecularmanipulator.client.MolecularAutoCrafterTest;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A deployed Omni Computation core owns a crafting CPU and shares out its dispatch budget, storage and jobs. */
class OmniComputationCoreCpuTest {
    /**
     * Keys for the obsidian pattern's inputs, one diamond and one stone per run, and for its
     * output.
     */
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey OBSIDIAN = AEItemKey.of(Items.OBSIDIAN);

    @Test
    void theCoreOwnsItsCpuAndSharesOutItsBudget() {
        var server = TestGame.get().server();
        var level = server.overworld();
        // Far from the other tests' build sites, so the deployed structure meets no other blocks.
        BlockPos base = new BlockPos(-3400, 100, 3800);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "planner"));
        server.getPlayerList().placeNewPlayer(player);
        // 3.5 blocks south of the base, facing north (yaw 180) toward it.
        player.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 180F, 0F);
        // The deploy payload sent below with sendToServer goes through this player.
        NetworkRegistry.setClientPlayer(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuildingContent.CALIBRATOR.get()));
        // The package goes into a free slot, and the deploy action names that slot's index.
        int slot = player.getInventory().getFreeSlot();
        player.getInventory().setItem(slot, BuildingPackage.fresh(BuildingType.OMNI_COMPUTATION));
        PacketDistributor.sendToServer(new BuildingPayloads.Action(UUID.randomUUID(), BuildingPayloads.DEPLOY, slot,
                base, Direction.NORTH, base));
        TickHandler.instance();
        // 200 ticks give the deployment time to build and form the structure.
        for (int tick = 0; tick < 200; tick++) server.tickServer();

        // controllerAtBase maps the base the package was deployed at to the controller's position
        // in the type's template.
        var core = (OmniComputationCoreBlockEntity) level.getBlockEntity(
                BuildingTransfer.controllerAtBase(BuildingType.OMNI_COMPUTATION.template(), base));
        var cpu = core.getCpu();
        assertTrue(core.isStructureFormed());
        // ownerOf maps the CPU back to its core, and the grid lookup finds this same core as the
        // planning controller.
        assertSame(core, OmniComputationCoreBlockEntity.ownerOf(cpu));
        assertSame(core, OmniComputationCoreBlockEntity.findPlanningController(core.getMainNode().getGrid()));

        // Both claims use this one tick, so the second sees the allowance the first already took.
        long tick = TickHandler.instance().getCurrentTick();
        var allowance = core.claimDispatchAllowance(cpu, tick);
        assertFalse(allowance.capacityMode());
        assertEquals(16, allowance.remainingCopies(), "without an engine on the grid, level 0's 16 parallel copies");
        assertEquals(0, core.claimDispatchAllowance(cpu, tick).remainingCopies(), "one claim a tick");
        // (1 << 20) + 1 = 1048577 bytes, one byte more than level 0 holds, so no reservation is
        // made and null comes back.
        assertNull(core.reserveCpuStorage(cpu, BigInteger.valueOf((1 << 20) + 1)), "level 0 holds 1 MiB");
        // A request that fits returns a reservation for exactly the bytes asked.
        // Try-with-resources closes it before the job below is submitted.
        try (var reservation = core.reserveCpuStorage(cpu, BigInteger.valueOf(4096))) {
            assertEquals(BigInteger.valueOf(4096), reservation.bytes());
        }

        assertTrue(core.canAcceptNewJob(cpu));
        var output = new GenericStack(AEItemKey.of(Items.DIAMOND), 1);
        // A plan for one diamond that needs 8 bytes and has no pattern runs. It is only there to
        // see the CPU accept it and the core count it.
        var plan = new CraftingPlan(output, 8, false, false, new KeyCounter(), new KeyCounter(), new KeyCounter(), Map.of());
        // Submitted through the CPU's crafting logic with an empty action source and no requester.
        assertTrue(cpu.craftingLogic.trySubmitJob(core.getMainNode().getGrid(), plan, IActionSource.empty(), null).successful());
        assertEquals(1, core.getActiveJobCount());
    }

    @Test
    void withoutAnEngineTheCpuPushesAPatternToEachOfItsTwoProvidersInOneTick() {
        var server = TestGame.get().server();
        var level = server.overworld();
        BlockPos drive = new BlockPos(-3600, 100, 3800);
        ServerPlayer player = StarComputationEngineTest.playerAt(level, drive, "parallel crafter");
        TickHandler.instance();
        // A drive with a 1k cell, the core east of it on its gold casing, a Sequence Array west and one north of it.
        var blocks = List.of(AEBlocks.DRIVE, Blocks.GOLD_BLOCK, ModContent.OMNI_COMPUTATION_CORE.get(),
                Blocks.STONE, ModContent.MOLECULAR_CENTER_CONTROLLER.get(), Blocks.IRON_BLOCK,
                Blocks.STONE, ModContent.MOLECULAR_CENTER_CONTROLLER.get(), Blocks.IRON_BLOCK);
        // Each cell is where the block at the same index goes, so the two lists must stay in step.
        // Each controller has stone below it and an iron block above it.
        var cells = List.of(drive, drive.east().below(), drive.east(), drive.west().below(), drive.west(), drive.west().above(),
                drive.north().below(), drive.north(), drive.north().above());
        for (int block = 0; block < blocks.size(); block++) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(blocks.get(block)));
            StarComputationEngineTest.click(player, cells.get(block));
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, AEItems.ITEM_CELL_1K.stack());
        StarComputationEngineTest.click(player, drive);
        // Lets the placed blocks settle into one grid before the patterns are put in.
        for (int tick = 0; tick < 20; tick++) server.tickServer();
        // Putting the same obsidian pattern in slot 0 of both arrays makes each array a provider
        // of it, which the assertion below counts.
        for (BlockPos array : List.of(drive.west(), drive.north())) {
            ((MolecularCenterBlockEntity) level.getBlockEntity(array)).getTerminalPatternInventory()
                    .setItemDirect(0, MolecularAutoCrafterTest.obsidianPattern());
        }
        var core = (OmniComputationCoreBlockEntity) level.getBlockEntity(drive.east());
        IGrid grid = core.getMainNode().getGrid();
        // Power for the grid so that crafting can run.
        grid.getEnergyService().injectPower(10_000, Actionable.MODULATE);
        var storage = grid.getStorageService().getInventory();
        // Two runs of the pattern, each taking a diamond and a stone, need two of each.
        storage.insert(DIAMOND, 2, Actionable.MODULATE, IActionSource.empty());
        storage.insert(STONE, 2, Actionable.MODULATE, IActionSource.empty());
        IPatternDetails pattern = grid.getCraftingService().getCraftingFor(OBSIDIAN).iterator().next();
        assertEquals(2, Iterables.size(((CraftingService) grid.getCraftingService()).getProviders(pattern)));
        var used = new KeyCounter();
        used.add(DIAMOND, 2);
        used.add(STONE, 2);
        // Two runs of a pattern that makes two obsidian: 4 obsidian out, 2 diamonds and 2 stone
        // used, 64 bytes.
        var plan = new CraftingPlan(new GenericStack(OBSIDIAN, 4), 64, false, false, used, new KeyCounter(),
                new KeyCounter(), Map.of(pattern, 2L));

        assertTrue(core.getCpu().submitJob(grid, plan, IActionSource.empty(), null).successful());
        // One tick only. 4 obsidian in storage afterwards means both runs were pushed in that
        // tick, one to each provider, and the job finished.
        server.tickServer();
        assertEquals(4, storage.getAvailableStacks().get(OBSIDIAN));
        assertFalse(core.getCpu().isBusy());
    }
}
