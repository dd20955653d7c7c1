/*
 * Exercises the simulation lantern through its key bindings and payloads. One test builds a client
 * level and local player beside the server player, so held keys, container screens and the
 * creative screen run their real client code. It then checks that a lit lantern held through the
 * close key starts a session on both sides, that the lantern slot cannot be clicked out while
 * another slot can, and that the fire key puts the lantern out and relights it. Other tests send
 * the raw actions to check the confirm timing and placement in and out of water. The helpers send
 * payloads to the server as the joined player.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.block.SimulationLanternBlock;
import com.zenrefen.molecularmanipulator.client.LanternClient;
import com.zenrefen.molecularmanipulator.network.LanternPayloads;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.SimulationLanternContent;
import com.zenrefen.molecularmanipulator.world.LanternInventoryLock;
import com.zenrefen.molecularmanipulator.world.LanternSimulation;
import com.zenrefen.molecularmanipulator.world.SimulationLanternLights;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class SimulationLanternTest {
    /**
     * Every test here works on the shared server's overworld, each at its own coordinates.
     */
    private final ServerLevel level = TestGame.get().server().overworld();

    /** A player at the position, holding a lit lantern, as the client the payloads go through. */
    private ServerPlayer join(double x, double y, double z, float xRot) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "lantern"));
        level.getServer().getPlayerList().placeNewPlayer(player);
        NetworkRegistry.setClientPlayer(player);
        // Yaw is always 0. A pitch of 90 looks straight down, which the placement test needs so
        // PLACE targets the block below.
        player.moveTo(x, y, z, 0F, xRot);
        player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        return player;
    }

    @Test
    void holdingTheCloseKeyWithALitLanternStartsASessionAndFirePutsItOut() throws ReflectiveOperationException {
        ServerPlayer player = join(-500.5, 64, -500.5, 0F);
        Minecraft minecraft = Minecraft.getInstance();
        // The client level and local player are set by hand, and the finally block clears them so
        // no other test sees a half-built client.
        minecraft.level = new ClientLevel(level.dimension(), level.registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, player.blockPosition(), player.getGameProfile());
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        try {
            LanternClient.CLOSE.setDown(true);
            // The close key is held for exactly CLOSE_TICKS ticks, with client and server ticked
            // in step. The client tick after release completes the hold on both sides.
            for (int tick = 0; tick < LanternSimulation.CLOSE_TICKS; tick++) {
                minecraft.tick();
                level.tick();
            }
            LanternClient.CLOSE.setDown(false);
            minecraft.tick();
            assertTrue(LanternSimulation.isActive(player));
            assertTrue(LanternSimulation.isActive(minecraft.player));
            // In an open machine screen, a click on the lantern's slot leaves it there on the client and on the server,
            // with the lock's message on the client; the next slot's diamond is taken on both.
            BlockPos crafter = new BlockPos(-500, 64, -498);
            // The crafter stands two blocks south of the player. An empty-handed use opens its
            // menu, and the client screen is read from minecraft.screen.
            level.setBlockAndUpdate(crafter, ModContent.MOLECULAR_AUTO_CRAFTER.get().defaultBlockState());
            level.getBlockState(crafter).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(crafter), Direction.NORTH, crafter, false));
            var screen = (AbstractContainerScreen<?>) minecraft.screen;
            // Puts a diamond in slot 1 on both sides, so server and client can be compared slot
            // for slot.
            for (Player side : List.of(player, minecraft.player)) side.getInventory().setItem(1, new ItemStack(Items.DIAMOND));
            // Slot 0 holds the held lantern. The click must leave the carried stack empty and the
            // lantern in the hand on both sides.
            clickSlot(screen, 0);
            for (Player side : List.of(player, minecraft.player)) {
                assertTrue(side.containerMenu.getCarried().isEmpty());
                assertTrue(SimulationLanternContent.isLantern(side.getMainHandItem()));
            }
            assertEquals(LanternInventoryLock.MESSAGE_KEY, ((TranslatableContents) minecraft.player.receivedActionBar().getLast().getContents()).getKey());
            clickSlot(screen, 1);
            for (Player side : List.of(player, minecraft.player)) assertTrue(side.containerMenu.getCarried().is(Items.DIAMOND));
            // The second click puts the diamond back, so the screen closes with nothing carried.
            clickSlot(screen, 1);
            screen.onClose();
            // The creative screen's own click leaves it there too.
            minecraft.setScreen(new CreativeModeInventoryScreen(minecraft.player));
            // The creative inventory handles clicks its own way, so the lantern slot is checked
            // there as well.
            clickSlot((AbstractContainerScreen<?>) minecraft.screen, 0);
            assertTrue(minecraft.player.inventoryMenu.getCarried().isEmpty());
            assertTrue(SimulationLanternContent.isLantern(minecraft.player.getMainHandItem()));
            minecraft.screen.onClose();

            press(LanternClient.FIRE);
            // One fire tap puts the lantern out and ends the session on both sides. A second tap
            // relights it.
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

    /** Clicks the open screen in the middle of the slot that shows the client player's inventory slot. */
    private static void clickSlot(AbstractContainerScreen<?> screen, int inventorySlot) throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        Slot slot = screen.getMenu().slots.stream()
                .filter(s -> s.container == minecraft.player.getInventory() && s.getSlotIndex() == inventorySlot).findFirst().orElseThrow();
        Field left = AbstractContainerScreen.class.getDeclaredField("leftPos");
        Field top = AbstractContainerScreen.class.getDeclaredField("topPos");
        left.setAccessible(true);
        top.setAccessible(true);
        // leftPos and topPos are private, so reflection reads them. Adding 8 aims at the middle of
        // a 16-pixel slot. The ratio of screen width to the window's scaled width converts
        // coordinates, and it is 1 when the screen was sized to the window.
        double logicalPerPixel = (double) screen.width / minecraft.getWindow().getGuiScaledWidth();
        assertTrue(screen.mouseClicked((left.getInt(screen) + slot.x + 8) / logicalPerPixel,
                (top.getInt(screen) + slot.y + 8) / logicalPerPixel, 0));
    }

    private static void press(net.minecraft.client.KeyMapping key) {
        key.setDown(true);
        // Down and up come before the one client tick, as a tap shorter than a tick.
        key.setDown(false);
        Minecraft.getInstance().tick();
    }

    @Test
    void anEarlyOrCancelledConfirmStartsNoSession() {
        ServerPlayer player = join(-600.5, 64, -600.5, 0F);
        action(LanternPayloads.CLOSE);
        // The loop starts at 1, so the server ticks one fewer than CLOSE_TICKS. With CLOSE_TICKS
        // of 20 that is 19 ticks, and OPEN arrives too early.
        for (int tick = 1; tick < LanternSimulation.CLOSE_TICKS; tick++) level.tick();
        action(LanternPayloads.OPEN);
        assertFalse(LanternSimulation.isActive(player));

        action(LanternPayloads.CLOSE);
        for (int tick = 0; tick < LanternSimulation.CLOSE_TICKS; tick++) level.tick();
        // The full hold passes here, but CANCEL comes before OPEN, so again no session starts.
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
        // Water above the wet stone makes the second placement go into a water block.
        level.setBlockAndUpdate(wet.above(), Blocks.WATER.defaultBlockState());

        ServerPlayer player = join(dry.getX() + 0.5, dry.getY() + 2, dry.getZ() + 0.5, 90F);
        // The player floats two blocks above the dry stone looking down, so PLACE puts the lantern
        // in the air block on top of the stone.
        action(LanternPayloads.PLACE);
        BlockState placed = level.getBlockState(dry.above());
        assertTrue(placed.is(SimulationLanternContent.LANTERN.get()) && placed.getValue(SimulationLanternBlock.LIT));
        assertTrue(player.getMainHandItem().isEmpty());
        Vec3 nearby = Vec3.atCenterOf(dry.above(5));
        // A point five blocks above the lantern counts as lit while the lantern stands, and stops
        // counting once it is removed.
        assertTrue(SimulationLanternLights.illuminates(level, nearby));
        level.removeBlock(dry.above(), false);
        assertFalse(SimulationLanternLights.illuminates(level, nearby));

        player.setItemInHand(InteractionHand.MAIN_HAND, SimulationLanternContent.stack(true));
        player.moveTo(wet.getX() + 0.5, wet.getY() + 2, wet.getZ() + 0.5, 0F, 90F);
        action(LanternPayloads.PLACE);
        placed = level.getBlockState(wet.above());
        assertTrue(placed.getValue(SimulationLanternBlock.WATERLOGGED));
        // In water the lantern is placed waterlogged and unlit, and the stack is still used up.
        assertFalse(placed.getValue(SimulationLanternBlock.LIT));
        assertEquals(0, player.getMainHandItem().getCount());
    }

    private static void action(int action) {
        // Sends the action from the client side. join made the joined player the client player, so
        // the server handles it as coming from that player.
        PacketDistributor.sendToServer(new LanternPayloads.Action(action));
    }
}
