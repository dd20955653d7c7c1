package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.block.SimulationLanternBlock;
import com.zenrefen.molecularmanipulator.client.LanternClient;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.world.LanternSimulation;
import com.zenrefen.molecularmanipulator.world.SimulationLanternLights;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class SimulationLanternTest {
    private final ServerLevel level = TestGame.get().server().overworld();

    /** A player at the position, holding a lit lantern, as the client the payloads go through. */
    private ServerPlayer join(double x, double y, double z, float xRot) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "lantern"));
        level.getServer().getPlayerList().placeNewPlayer(player);
        NetworkRegistry.setClientPlayer(player);
        player.moveTo(x, y, z, 0F, xRot);
        player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        return player;
    }

    @Test
    void holdingTheCloseKeyWithALitLanternStartsASessionAndFirePutsItOut() {
        ServerPlayer player = join(-500.5, 64, -500.5, 0F);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(level.dimension(), level.registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, player.blockPosition(), player.getGameProfile());
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        try {
            LanternClient.CLOSE.setDown(true);
            for (int tick = 0; tick < LanternSimulation.CLOSE_TICKS; tick++) {
                minecraft.tick();
                level.tick();
            }
            LanternClient.CLOSE.setDown(false);
            minecraft.tick();
            assertTrue(LanternSimulation.isActive(player));
            assertTrue(LanternSimulation.isActive(minecraft.player));
            // A click on the lantern in the selected hotbar slot (menu slot 36) leaves it there; the next slot's diamond is taken.
            player.getInventory().setItem(1, new ItemStack(Items.DIAMOND));
            player.containerMenu.clicked(36, 0, ClickType.PICKUP, player);
            assertTrue(player.containerMenu.getCarried().isEmpty());
            assertTrue(SimulationLanternContent.isLantern(player.getMainHandItem()));
            player.containerMenu.clicked(37, 0, ClickType.PICKUP, player);
            assertTrue(player.containerMenu.getCarried().is(Items.DIAMOND));
            player.containerMenu.clicked(37, 0, ClickType.PICKUP, player);

            press(LanternClient.FIRE);
            assertFalse(SimulationLanternContent.isLit(player.getMainHandItem()));
            assertFalse(LanternSimulation.isActive(player));
            assertFalse(LanternSimulation.isActive(minecraft.player));
            press(LanternClient.FIRE);
            assertTrue(SimulationLanternContent.isLit(player.getMainHandItem()));
        } finally {
            minecraft.player = null;
            minecraft.level = null;
        }
    }

    private static void press(net.minecraft.client.KeyMapping key) {
        key.setDown(true);
        key.setDown(false);
        Minecraft.getInstance().tick();
    }

    @Test
    void anEarlyOrCancelledConfirmStartsNoSession() {
        ServerPlayer player = join(-600.5, 64, -600.5, 0F);
        action(LanternPayloads.CLOSE);
        for (int tick = 1; tick < LanternSimulation.CLOSE_TICKS; tick++) level.tick();
        action(LanternPayloads.OPEN);
        assertFalse(LanternSimulation.isActive(player));

        action(LanternPayloads.CLOSE);
        for (int tick = 0; tick < LanternSimulation.CLOSE_TICKS; tick++) level.tick();
        action(LanternPayloads.CANCEL);
        action(LanternPayloads.OPEN);
        assertFalse(LanternSimulation.isActive(player));
    }

    @Test
    void placingPutsTheLanternWhereThePlayerLooksLitOnlyOutOfWater() {
        BlockPos dry = new BlockPos(-700, 64, -700);
        BlockPos wet = dry.east(30);
        level.setBlockAndUpdate(dry, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(wet, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(wet.above(), Blocks.WATER.defaultBlockState());

        ServerPlayer player = join(dry.getX() + 0.5, dry.getY() + 2, dry.getZ() + 0.5, 90F);
        action(LanternPayloads.PLACE);
        BlockState placed = level.getBlockState(dry.above());
        assertTrue(placed.is(SimulationLanternContent.LANTERN.get()) && placed.getValue(SimulationLanternBlock.LIT));
        assertTrue(player.getMainHandItem().isEmpty());
        Vec3 nearby = Vec3.atCenterOf(dry.above(5));
        assertTrue(SimulationLanternLights.illuminates(level, nearby));
        level.removeBlock(dry.above(), false);
        assertFalse(SimulationLanternLights.illuminates(level, nearby));

        player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        player.moveTo(wet.getX() + 0.5, wet.getY() + 2, wet.getZ() + 0.5, 0F, 90F);
        action(LanternPayloads.PLACE);
        placed = level.getBlockState(wet.above());
        assertTrue(placed.getValue(SimulationLanternBlock.WATERLOGGED));
        assertFalse(placed.getValue(SimulationLanternBlock.LIT));
        assertEquals(0, player.getMainHandItem().getCount());
    }

    private static void action(int action) {
        PacketDistributor.sendToServer(new LanternPayloads.Action(action));
    }
}
