package com.zenrefen.molecularmanipulator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;
import appeng.hooks.ticking.TickHandler;
import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.building.BuildingPackage;
import com.zenrefen.molecularmanipulator.building.BuildingTransfer;
import com.zenrefen.molecularmanipulator.building.BuildingType;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A deployed Omni Computation core owns a crafting CPU and shares out its dispatch budget, storage and jobs. */
class OmniComputationCoreCpuTest {
    @Test
    void theCoreOwnsItsCpuAndSharesOutItsBudget() {
        var server = TestGame.get().server();
        var level = server.overworld();
        BlockPos base = new BlockPos(-3400, 100, 3800);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "planner"));
        server.getPlayerList().placeNewPlayer(player);
        player.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 180F, 0F);
        NetworkRegistry.setClientPlayer(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuildingContent.CALIBRATOR.get()));
        int slot = player.getInventory().getFreeSlot();
        player.getInventory().setItem(slot, BuildingPackage.fresh(BuildingType.OMNI_COMPUTATION));
        PacketDistributor.sendToServer(new BuildingPayloads.Action(UUID.randomUUID(), BuildingPayloads.DEPLOY, slot,
                base, Direction.NORTH, base));
        TickHandler.instance();
        for (int tick = 0; tick < 200; tick++) server.tickServer();

        var core = (OmniComputationCoreBlockEntity) level.getBlockEntity(
                BuildingTransfer.controllerAtBase(BuildingType.OMNI_COMPUTATION.template(), base));
        var cpu = core.getCpu();
        assertTrue(core.isStructureFormed());
        assertSame(core, OmniComputationCoreBlockEntity.ownerOf(cpu));
        assertSame(core, OmniComputationCoreBlockEntity.findPlanningController(core.getMainNode().getGrid()));

        long tick = TickHandler.instance().getCurrentTick();
        var allowance = core.claimDispatchAllowance(cpu, tick);
        assertFalse(allowance.capacityMode());
        assertEquals(16, allowance.remainingCopies(), "without an engine on the grid, level 0's 16 parallel copies");
        assertEquals(0, core.claimDispatchAllowance(cpu, tick).remainingCopies(), "one claim a tick");
        assertNull(core.reserveCpuStorage(cpu, BigInteger.valueOf((1 << 20) + 1)), "level 0 holds 1 MiB");
        try (var reservation = core.reserveCpuStorage(cpu, BigInteger.valueOf(4096))) {
            assertEquals(BigInteger.valueOf(4096), reservation.bytes());
        }

        assertTrue(core.canAcceptNewJob(cpu));
        var output = new GenericStack(AEItemKey.of(Items.DIAMOND), 1);
        var plan = new CraftingPlan(output, 8, false, false, new KeyCounter(), new KeyCounter(), new KeyCounter(), Map.of());
        assertTrue(cpu.craftingLogic.trySubmitJob(core.getMainNode().getGrid(), plan, IActionSource.empty(), null).successful());
        assertEquals(1, core.getActiveJobCount());
    }
}
