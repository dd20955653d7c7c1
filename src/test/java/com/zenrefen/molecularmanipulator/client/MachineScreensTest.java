/*
 * Opens the mod's screens on the client side of the test game and works them as a player would,
 * checking each effect on the server-side menu or block entity. click finds a widget by its label
 * and clicks its centre; keys go straight to keyPressed. player seats a new player as the client
 * player, and place stands a block on fresh stone. openEngine right-clicks a core, and render
 * draws a screen. player and place are package-visible and reused by the auto crafter tests.
 * Between an action and a check the tests tick the player, the client or the level, so state can
 * pass between sides.
 */
package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import appeng.api.config.Actionable;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.registry.WirelessContent;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;

import host.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class MachineScreensTest {
    @Test
    void terminalScreenListsItsBindingAndOpensTheMachineScreen() {
        ServerPlayer player = player("terminal");
        // The machine stands at the given position on stone, and the terminal item gets one
        // binding to its block entity.
        BlockPos pos = place(player, ModContent.MOLECULAR_AUTO_CRAFTER.get(), new BlockPos(2800, 64, -2800));
        ItemStack terminal = new ItemStack(ModContent.BUILDING_ACCESS_TERMINAL.get());
        BuildingTerminal.saveBindings(terminal, List.of(BuildingTerminal.binding(player.level().getBlockEntity(pos))));
        player.setItemInHand(InteractionHand.MAIN_HAND, terminal);

        terminal.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        BuildingTerminalScreen screen = assertInstanceOf(BuildingTerminalScreen.class, Minecraft.getInstance().screen);
        // A player tick and a client tick come before rendering, so the screen is drawn with what
        // the server has sent since it opened.
        player.tick();
        Minecraft.getInstance().tick();
        render(screen);

        // The row's card carries the machine's name; clicking it opens the machine through the terminal.
        click(screen, ModContent.MOLECULAR_AUTO_CRAFTER.get().getName());
        assertInstanceOf(MolecularAutoCrafterScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void engineScreenOpensOverAFormedEngineAndItsRefreshReachesTheMenu() {
        ServerPlayer player = player("engineer");
        BlockPos core = new BlockPos(2800, 100, -2900);
        StarComputationEngineTest.build(player.serverLevel(), core);
        StarComputationEngineScreen screen = openEngine(player, core);
        StarComputationEngineMenu menu = (StarComputationEngineMenu) player.containerMenu;
        // The version before the refresh; one refresh raises it by one, so 4 would become 5.
        int version = menu.resultVersion;
        // Each page draws from the layout's entries, then the overview's refresh is clicked.
        for (String page : new String[] {"recipes", "upgrade.tab", "overview"}) {
            click(screen, Component.translatable("gui.molecularmanipulator.star_computation." + page));
            render(screen);
        }

        click(screen, Component.translatable("gui.molecularmanipulator.star_computation.refresh"));
        assertEquals(version + 1, menu.resultVersion);
        assertEquals(StarComputationEngineMenu.ActionResult.STRUCTURE_REFRESHED, menu.actionResult);
    }

    @Test
    void engineScreenUpgradeAndResearchControlsReachTheMenu() {
        ServerPlayer player = player("surveyor");
        BlockPos core = new BlockPos(2500, 100, -3300);
        StarComputationEngineCoreBlockEntity engine = StarComputationEngineTest.build(player.serverLevel(), core);
        // 90 reference anchors in stacks of 64 and 26, and 9 quantum anchors.
        player.getInventory().add(new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), 64));
        player.getInventory().add(new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), 26));
        player.getInventory().add(new ItemStack(ModContent.QUANTUM_STAR_POSITION_ANCHOR.get(), 9));
        // A drive with the creative disk beside the core's observation port offers the information research costs.
        BlockPos drive = core.offset(0, 0, -2);
        player.serverLevel().setBlockAndUpdate(drive, AEBlocks.DRIVE.defaultBlockState());
        ((DriveBlockEntity) player.level().getBlockEntity(drive)).getInternalInventory()
                .insertItem(0, new ItemStack(ModContent.CREATIVE_STAR_SIGNAL_DISK.get()), false);
        StarComputationEngineScreen screen = openEngine(player, core);
        StarComputationEngineMenu menu = (StarComputationEngineMenu) player.containerMenu;

        click(screen, Component.translatable("gui.molecularmanipulator.star_computation.upgrade.tab"));
        // The L1 entry is chosen first, then build starts the upgrade; the engine then counts 9
        // anchors.
        click(screen, Component.literal("L1"));
        click(screen, Component.translatable("gui.molecularmanipulator.star_computation.upgrade.build"));
        assertEquals(StarComputationEngineMenu.ActionResult.UPGRADE_STARTED, menu.actionResult);
        assertEquals(9, engine.getAnchorCount());

        // Research needs the entropy of three rings and a powered grid.
        for (int target = 2; target <= 3; target++) engine.startUpgrade(target, player);
        // 10,000 units of power go straight into the grid's energy service.
        engine.getMainNode().getGrid().getEnergyService().injectPower(10_000, Actionable.MODULATE);
        // A level tick, a player tick and a client tick pass before the recipes page is clicked.
        player.serverLevel().tick();
        player.tick();
        Minecraft.getInstance().tick();
        click(screen, Component.translatable("gui.molecularmanipulator.star_computation.recipes"));
        click(screen, Component.translatable("gui.molecularmanipulator.star_computation.pay_unlock"));
        assertEquals(StarComputationEngineMenu.ActionResult.UNLOCKED, menu.actionResult);
    }

    @Test
    void wirelessSelectorOpensFromTheEngineScreenAndConnectsItToTheTeamsHub() {
        ServerPlayer player = player("linker");
        BlockPos core = new BlockPos(2950, 100, -2900);
        StarComputationEngineCoreBlockEntity engine = StarComputationEngineTest.build(player.serverLevel(), core);
        // The hub stands 150 blocks east of the core.
        BlockPos hub = place(player, WirelessContent.HUB.get(), new BlockPos(3100, 64, -2900));
        StarComputationEngineScreen screen = openEngine(player, core);

        click(screen, Component.translatable("gui.molecularmanipulator.wireless_selector.title"));
        assertTrue(screen.wirelessPanelOpen());
        player.tick();
        // With the keyboard: the first row (the hub) is selected, then focus moves past cancel to connect.
        for (int key : new int[] {-1, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_ENTER, -1, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_ENTER}) {
            // A negative entry renders the screen instead of pressing a key; each real key must be
            // reported as handled.
            if (key < 0) render(screen);
            else assertTrue(screen.keyPressed(key, 0, 0));
        }
        // Connected means the engine's wireless link has the same binding as the hub.
        assertEquals(((SequenceWirelessHubBlockEntity) player.level().getBlockEntity(hub)).binding(), engine.getWirelessLink().binding());

        assertTrue(screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        // Escape closes only the panel, and the engine screen stays open.
        assertTrue(!screen.wirelessPanelOpen() && Minecraft.getInstance().screen == screen);
    }

    /** Moves the player beside the core and right-clicks it, which opens the engine's screen. */
    private static StarComputationEngineScreen openEngine(ServerPlayer player, BlockPos core) {
        // Three and a half blocks south of the core, facing yaw 0; the click is on the core's
        // south face with an empty hand.
        player.moveTo(core.getX() + 0.5, core.getY(), core.getZ() + 3.5, 0F, 0F);
        player.gameMode.useItemOn(player, player.serverLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(core), Direction.SOUTH, core, false));
        StarComputationEngineScreen screen = assertInstanceOf(StarComputationEngineScreen.class, Minecraft.getInstance().screen);
        player.tick();
        Minecraft.getInstance().tick();
        return screen;
    }

    private static void render(Screen screen) {
        // Drawn with the mouse at 0,0 and a partial tick of 0.
        screen.render(new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource()), 0, 0, 0F);
    }

    static ServerPlayer player(String name) {
        StandInHost.Game game = TestGame.get();
        ServerLevel level = game.server().overworld();
        // Each player gets a random profile id, so players from different tests don't share saved
        // data.
        ServerPlayer player = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), name));
        game.server().getPlayerList().placeNewPlayer(player);
        // The player is seated on the server first, then registered as the client player.
        NetworkRegistry.setClientPlayer(player);
        return player;
    }

    /** Places the block as the player does, on stone below pos, with the player standing south of it. */
    static BlockPos place(ServerPlayer player, Block block, BlockPos pos) {
        BlockPos below = pos.below();
        // Stone is set under the position so there is a top face to place against, whatever stood
        // there before.
        player.level().setBlock(below, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Yaw 180 faces north, so the player standing south of the block looks at it, for blocks
        // that take their facing from the placer.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180F, 0F);
        ItemStack stack = new ItemStack(block);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
        return pos;
    }

    /** Clicks the visible, active widget with this label at its centre, in the screen's scaled GUI pixels. */
    static void click(Screen screen, Component label) {
        // Screens that are not ResponsiveContainerScreen use a factor of 1; otherwise it comes
        // from logicalMouseX(1).
        double logicalPerPixel = screen instanceof ResponsiveContainerScreen<?> responsive ? responsive.logicalMouseX(1) : 1;
        for (GuiEventListener child : screen.children()) {
            // Labels match by their text, or by translation key when both are translatable, so
            // different arguments still match; the first match in children order wins.
            if (child instanceof AbstractWidget widget && widget.visible && widget.active
                    && (widget.getMessage().getString().equals(label.getString())
                    || widget.getMessage().getContents() instanceof TranslatableContents shown
                    && label.getContents() instanceof TranslatableContents wanted && shown.getKey().equals(wanted.getKey()))) {
                // The centre is divided by the factor: a widget at x 100 and width 40 has its
                // centre at 120, sent as 240 when the factor is 0.5; the click must be reported
                // handled.
                assertTrue(screen.mouseClicked((widget.getX() + widget.getWidth() / 2D) / logicalPerPixel,
                        (widget.getY() + widget.getHeight() / 2D) / logicalPerPixel, 0));
                return;
            }
        }
        // No visible, active widget matched.
        throw new AssertionError("No control labelled " + label.getString());
    }
}
