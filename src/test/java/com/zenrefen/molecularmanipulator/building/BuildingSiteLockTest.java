package com.zenrefen.molecularmanipulator.building;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import appeng.api.AECapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The chunk lock of a building site in flight, as the applied mixins keep it. */
class BuildingSiteLockTest {
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel level = server.overworld();

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    @Test
    void anInFlightSiteRefusesOtherBlockChangesAndItsBlockEntitiesDoNotTick() {
        BlockPos base = new BlockPos(-3400, 110, 3000);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "surveyor"));
        server.getPlayerList().placeNewPlayer(player);
        NetworkRegistry.setClientPlayer(player);
        player.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 0F, 0F);
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(BuildingContent.CALIBRATOR.get()));
        player.getInventory().setItem(9, BuildingPackage.fresh(BuildingType.FABRICATION_WELL));
        BlockPos controller = BuildingTransfer.controllerAtBase(BuildingType.FABRICATION_WELL.template(), base);
        BlockPos port = controller.west();
        PacketDistributor.sendToServer(new BuildingPayloads.Action(UUID.randomUUID(), BuildingPayloads.DEPLOY, 9, base, Direction.NORTH, base));
        tick(20);

        // A stone placed against a block beside the site, into a site position not yet built, is refused.
        level.setBlockAndUpdate(port.below(), Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(port.below()), Direction.UP, port.below(), false));
        assertTrue(level.getBlockState(port).isAir());

        // The server stops, and the world it starts again holds the well's controller at its place in the site.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        level.setBlockAndUpdate(controller, ModContent.MATTER_FABRICATION_CONTROLLER.get().defaultBlockState());
        var well = (MatterFabricationBlockEntity) level.getBlockEntity(controller);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        tick(100);
        // The well's parts stand around it, but it checks its structure only when it ticks, and no cable finds its node,
        // until the deployment is done.
        assertTrue(level.getBlockState(port).is(ModContent.MATTER_FABRICATION_PORT.get()));
        assertFalse(well.isStructureFormed());
        assertNull(level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, controller, null));
        tick(80);
        assertTrue(well.isStructureFormed());
        assertNotNull(level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, controller, null));
    }
}
