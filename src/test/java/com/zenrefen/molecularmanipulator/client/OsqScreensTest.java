/*
 * These tests check screens built from OsqUi layouts. Each named layout, and one popup loaded by
 * resource path, must come back as a window whose screen name matches. The auto-crafter screen,
 * opened by using the block, must build its controls, and its clicks must change the block entity
 * through the menu. An effect button must cycle a machine's effect override, and that override
 * must survive a save and reload. All three tests share the TestGame instance, so each places its
 * machine at its own position in the shared overworld.
 */
package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MachineEffectLevels;
import com.zenrefen.molecularmanipulator.blockentity.MachineEffectSettings;
import com.zenrefen.molecularmanipulator.blockentity.MolecularAutoCrafterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import host.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class OsqScreensTest {
    @Test
    void everyLayoutTheCodeLoadsHasItsWindow() {
        // Called only to start the shared game before any layout is loaded; the returned game
        // isn't needed here.
        TestGame.get();
        for (String name : new String[] { "building_access_terminal", "seq_autocrafter", "star_computation_engine",
                "star_chart_calibrator", "star_chart_seal", "star_chart_details" }) {
            // A layout loaded by name must report that same name as its screen.
            assertEquals(name, new OsqUi(name).layout.screen);
        }
        // This popup is loaded from an explicit resource path under osq_light/popup and handed to
        // the OsqUi constructor that takes a ready layout, not a name.
        OsqLayout popup = OsqLayout.load(MolecularManipulator.id("osq_light/popup/wireless_selector.json"));
        assertEquals("wireless_selector", new OsqUi(popup).layout.screen);
    }

    @Test
    void screenOpensOverTheMenuAndItsControlsReachTheMachine() {
        StandInHost.Game game = TestGame.get();
        ServerLevel level = game.server().overworld();
        // The player joins the player list and is set as the network registry's client player,
        // which the screen's clicks rely on to reach the server-side menu.
        ServerPlayer player = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), "crafter"));
        game.server().getPlayerList().placeNewPlayer(player);
        NetworkRegistry.setClientPlayer(player);
        // The block is placed through the shared helper, and the returned position is where the
        // block entity is read back.
        BlockPos pos = MachineScreensTest.place(player, ModContent.MOLECULAR_AUTO_CRAFTER.get(), new BlockPos(300, 64, 340));
        MolecularAutoCrafterBlockEntity machine = (MolecularAutoCrafterBlockEntity) level.getBlockEntity(pos);

        // Using the block with an empty hand, hit at its centre on the south face, is what opens
        // the menu and the client screen read next.
        level.getBlockState(pos).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));

        // Every control the screen asks the layout for is there: 9 config and 9 run keys, 3 tools, 6 sides
        // and the wireless selector's edge key.
        MolecularAutoCrafterScreen screen = (MolecularAutoCrafterScreen) Minecraft.getInstance().screen;
        // The screen holds the client-side copy of the menu, not the server's.
        assertTrue(screen.getMenu().isClientSide());
        // 9 + 9 + 3 + 6 + 1 = 28 children.
        assertEquals(28, screen.children().size());

        // The mode changes on the server block entity within the click itself, before any tick.
        click(screen, "gui.molecularmanipulator.auto_craft_output_mode");
        assertEquals(MolecularAutoCrafterBlockEntity.OutputMode.ADJACENT, machine.getOutputMode());

        // The server's menu syncs the mode to the client's copy, which enables the direction page.
        player.tick();
        assertEquals(MolecularAutoCrafterBlockEntity.OutputMode.ADJACENT, screen.getMenu().outputMode);
        // The client tick lets the screen pick up the synced mode. The directions control only
        // becomes clickable after that, and click accepts only visible, active widgets, so without
        // this tick the next call fails.
        Minecraft.getInstance().tick();
        click(screen, "gui.molecularmanipulator.auto_craft_output_directions");
        assertTrue(screen.directionsOpen());

        // The front side key (d北) toggles the world side the machine faces.
        click(screen, "gui.molecularmanipulator.fabrication.port.side_short.front");
        Direction front = machine.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Output sides are a bit mask indexed by Direction.get3DDataValue, so one toggle sets only
        // the facing side's bit; a machine facing north (value 2) gives 1 << 2 = 4.
        assertEquals(1 << front.get3DDataValue(), machine.getOutputSides());
        // One render with the directions page open and the mouse at 50,50; it passes as long as
        // drawing doesn't throw.
        screen.render(new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource()), 50, 50, 0F);
    }

    @Test
    void effectButtonCyclesTheMachineLevelWhichTheMachineSaves() {
        StandInHost.Game game = TestGame.get();
        ServerLevel level = game.server().overworld();
        ServerPlayer player = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), "effects"));
        // This player is never added to the player list; it is used only to place the block.
        BlockPos pos = MachineScreensTest.place(player, ModContent.MOLECULAR_CENTER_CONTROLLER.get(), new BlockPos(320, 64, 340));
        MolecularCenterBlockEntity center = (MolecularCenterBlockEntity) level.getBlockEntity(pos);
        MachineEffectSettings effects = center.getMachineEffects();
        OsqUi ui = new OsqUi("seq_autocrafter");
        // The button reads and writes the override through these two method references, so each
        // press changes the block entity directly, with no menu or network in between.
        MachineEffectButton button = new MachineEffectButton(ui, ui.buttonBox(0, 0, 60, 16), 0, 0, effects::getOverride,
                effects::setOverride);

        // From INHERIT the cycle starts after the client default (FULL).
        for (int expected : new int[] { MachineEffectSettings.OFF, MachineEffectSettings.REDUCED, MachineEffectSettings.FULL }) {
            button.onPress();
            // forMachine reports the effective level, which here is the override just set.
            assertEquals(expected, MachineEffectLevels.forMachine(center));
        }
        var window = Minecraft.getInstance().getWindow();
        // Holding left shift during a press resets the override to INHERIT, as the assertion below
        // shows; the key is released again so later presses cycle normally.
        window.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        button.onPress();
        window.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertEquals(MachineEffectSettings.INHERIT, effects.getOverride());
        // With INHERIT set, the effective level falls back to the configured default.
        assertEquals(ModConfig.DYNAMIC_EFFECT_LEVEL.get(), MachineEffectLevels.forMachine(center));

        // INHERIT, then OFF, then REDUCED, which the machine saves.
        button.onPress();
        button.onPress();
        // The round trip through saveWithFullMetadata and loadStatic builds a new block entity
        // from the saved tag, so the check reads the stored override, not the live object.
        var saved = (MolecularCenterBlockEntity) BlockEntity.loadStatic(pos, center.getBlockState(),
                center.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
        assertEquals(MachineEffectSettings.REDUCED, saved.getMachineEffects().getOverride());
    }

    /** Clicks the visible, active widget whose label has the translation key. */
    private static void click(MolecularAutoCrafterScreen screen, String key) {
        // Children are scanned in order and the first match wins, so when two controls share a
        // label the earlier one is clicked.
        for (GuiEventListener child : screen.children()) {
            // Hidden or disabled widgets are skipped, so a control that exists but is inactive
            // makes the call fail rather than click it.
            if (child instanceof AbstractWidget widget && widget.visible && widget.active
                    && widget.getMessage().getContents() instanceof TranslatableContents label && label.getKey().equals(key)) {
                // The click lands one pixel inside the widget's top-left corner with button 0, and
                // the screen must report it as handled.
                assertTrue(screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0));
                return;
            }
        }
        throw new AssertionError("No control labelled " + key);
    }
}
