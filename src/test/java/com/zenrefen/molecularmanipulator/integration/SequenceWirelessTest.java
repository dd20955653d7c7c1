/*
 * Integration tests that bind machines to wireless hubs on an AE2 grid by driving a running server
 * through player clicks. The helpers place a hub and give its grid power, then store the hub on a
 * memory card by sneak-using the card on it. Each test then uses that card on a machine or its
 * port, or works the engine menu's wireless panel, and checks the machine's grid, link state, idle
 * power and action-bar message key. The order matters: the hub must be selected onto the card
 * before the card touches a machine. Each test uses its own distant coordinates and player names,
 * so blocks and teams from other tests never meet.
 */
package com.zenrefen.molecularmanipulator.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.build;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.core.definitions.AEItems;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.block.SequenceWirelessHubBlock;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationStructure;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity.QuantumLinkState;
import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceWirelessLink;
import com.zenrefen.molecularmanipulator.menu.BuildingMenu;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class SequenceWirelessTest {
    /** A hub the player places, on a wired grid that a neighbouring hub and stored power bring online. */
    private static SequenceWirelessHubBlockEntity poweredHub(ServerPlayer player, BlockPos pos) {
        SequenceWirelessHubBlockEntity hub = placeHub(player, pos);
        // The energy goes into the first hub's grid before the second hub is placed, so the hub's
        // node must already have a grid when placeHub returns.
        hub.getMainNode().getNode().getGrid().getEnergyService().injectPower(1_000_000, Actionable.MODULATE);
        // Only the first hub is returned. The hub directly below it is never used again and exists
        // just to bring the first one online.
        placeHub(player, pos.below());
        return hub;
    }

    private static SequenceWirelessHubBlockEntity placeHub(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WirelessContent.HUB_ITEM.get()));
        click(player, pos);
        // The cast gives null if the click left no block entity at pos, and throws if some other
        // block entity sits there.
        return (SequenceWirelessHubBlockEntity) player.level().getBlockEntity(pos);
    }

    /** Sneak-uses a fresh memory card on the hub, which stores the hub on it. */
    private static void selectHub(ServerPlayer player, BlockPos hub) {
        player.setItemInHand(InteractionHand.MAIN_HAND, AEItems.MEMORY_CARD.stack());
        player.setShiftKeyDown(true);
        click(player, hub);
        // The sneak flag is cleared so that later clicks by the same player are plain uses, not
        // sneak-uses.
        player.setShiftKeyDown(false);
    }

    private static String lastMessage(ServerPlayer player) {
        // Reads the key of the newest action-bar message. The cast fails if that message is not a
        // translatable one.
        return ((TranslatableContents) player.receivedActionBar().getLast().getContents()).getKey();
    }

    @Test
    void aMemoryCardSelectsATeamHubAndLinksTheEngineToItsGrid() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos core = new BlockPos(-2400, 120, -2400);
        StarComputationEngineCoreBlockEntity engine = build(level, core);
        ServerPlayer player = playerAt(level, core, "linker");
        // Opening the engine's menu makes it the player's team's.
        click(player, core);
        player.closeContainer();
        BlockPos at = core.offset(0, 0, 6);
        SequenceWirelessHubBlockEntity hub = poweredHub(player, at);
        // ONLINE shows that the stored power and the neighbouring hub brought the hub's grid up.
        assertTrue(level.getBlockState(at).getValue(SequenceWirelessHubBlock.ONLINE));

        selectHub(player, at);
        // The card now carries the hub's saved binding as a data component, so this equals check
        // compares the whole binding.
        assertEquals(hub.binding().save(), player.getMainHandItem().get(WirelessContent.HUB_BINDING.get()));
        // A plain (non-sneaking) use of the bound card on the core links the engine.
        click(player, core);
        IGridNode node = engine.getMainNode().getNode();
        assertSame(hub.getMainNode().getNode().getGrid(), node.getGrid());
        assertEquals(QuantumLinkState.CONNECTED, engine.getWirelessLink().state());
        // The engine draws 16 on its own, and a live link adds LINK_POWER on top. The unbind check
        // below expects the draw back at exactly 16.
        assertEquals(16.0 + SequenceWirelessLink.LINK_POWER, node.getIdlePowerUsage());
        assertEquals(1, hub.connectedMachines());

        player.setShiftKeyDown(true);
        // A sneak-use on the core drops the link, whatever the player holds.
        click(player, core);
        assertEquals("message.molecularmanipulator.wireless_hub.unbound", lastMessage(player));
        assertNotSame(hub.getMainNode().getNode().getGrid(), node.getGrid());
        assertEquals(16.0, node.getIdlePowerUsage());
        player.setShiftKeyDown(false);

        // A card holding another team's hub binds nothing.
        ServerPlayer stranger = playerAt(level, core, "stranger");
        BlockPos theirs = core.offset(0, 0, -6);
        poweredHub(stranger, theirs);
        selectHub(stranger, theirs);
        // The player now holds the very stack that names the stranger's hub, so only the hub's
        // team differs from the earlier bind.
        player.setItemInHand(InteractionHand.MAIN_HAND, stranger.getMainHandItem());
        click(player, core);
        assertEquals("message.molecularmanipulator.wireless_hub.unavailable", lastMessage(player));
        // The engine was already unbound before this use, so this proves the foreign card added no
        // link.
        assertFalse(engine.getWirelessLink().isBound());
    }

    @Test
    void aCardOnAFabricationWellsPortLinksTheWell() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos controller = new BlockPos(-2800, 120, -2400);
        ServerPlayer player = playerAt(level, controller, "fabricator");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.MATTER_FABRICATION_CONTROLLER.get()));
        // Placing the controller item lets the player's placement set the FACING read on the next
        // line.
        click(player, controller);
        Direction facing = level.getBlockState(controller).getValue(HorizontalDirectionalBlock.FACING);
        BlockPos port = controller;
        // Builds the whole well from the structure's part list, rotating each offset by the
        // controller's facing. Every part except the controller is set directly, and the PORT
        // part's position is remembered. If no part were a PORT, the card would be used on the
        // controller itself.
        for (var part : MatterFabricationStructure.parts()) {
            BlockPos pos = MatterFabricationStructure.worldPos(controller, facing, part);
            if (part.type() == MatterFabricationStructure.PartType.PORT) port = pos;
            if (part.type() != MatterFabricationStructure.PartType.CONTROLLER) level.setBlockAndUpdate(pos, MatterFabricationStructure.partState(part.type()));
        }
        // Twenty level ticks give the controller time to see its finished parts before a link is
        // tried.
        for (int tick = 0; tick < 20; tick++) level.tick();
        BlockPos at = controller.offset(0, 0, 6);
        SequenceWirelessHubBlockEntity hub = poweredHub(player, at);

        selectHub(player, at);
        // The card is used on the port, yet the link state and grid checked below are the
        // controller's.
        click(player, port);
        MatterFabricationBlockEntity well = (MatterFabricationBlockEntity) level.getBlockEntity(controller);
        assertEquals(QuantumLinkState.CONNECTED, well.getWirelessLink().state());
        assertSame(hub.getMainNode().getNode().getGrid(), well.getMainNode().getNode().getGrid());
    }

    @Test
    void theSelectorPagesTheTeamsHubsAndConnectsAndDisconnects() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos core = new BlockPos(-2600, 120, -2400);
        StarComputationEngineCoreBlockEntity engine = build(level, core);
        ServerPlayer player = playerAt(level, core, "selector");
        // The loop runs for x = 0 and x = 2. Each poweredHub call also places a hub below, so the
        // player's team owns four hubs.
        for (int x = 0; x < 4; x += 2) poweredHub(player, core.offset(x, 0, 6));
        // The neighbour's two hubs belong to another team, so the panel must not count them.
        poweredHub(playerAt(level, core, "neighbour"), core.offset(0, 0, -6));
        NetworkRegistry.setClientPlayer(player);
        click(player, core);
        // The engine's screen holds the client's copy of the menu, which sends the panel's actions.
        Minecraft minecraft = Minecraft.getInstance();
        // The menu is read from the client player, so the requests below go through the client
        // copy.
        BuildingMenu panel = (BuildingMenu) minecraft.player.containerMenu;

        panel.requestWirelessOpen(true);
        // Four team hubs make two pages: the first holds three and the second holds one. The
        // results are read straight after each request, so in this setup every round trip finishes
        // inside the call.
        assertEquals(2, panel.wirelessState.pages());
        assertEquals(3, panel.wirelessState.entries().size());
        panel.requestWirelessPage(1);
        assertEquals(1, panel.wirelessState.entries().size());
        // The hub is chosen by the string form of the single entry's hubId on page 1.
        panel.requestWirelessConnect(panel.wirelessState.entries().getFirst().binding().hubId().toString());
        assertEquals("bound", panel.wirelessState.result());
        assertEquals(QuantumLinkState.CONNECTED, engine.getWirelessLink().state());

        panel.requestWirelessDisconnect();
        assertEquals("unbound", panel.wirelessState.result());
        assertFalse(engine.getWirelessLink().isBound());
    }
}
