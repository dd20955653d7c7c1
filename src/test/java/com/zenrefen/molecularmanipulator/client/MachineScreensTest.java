package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;

import host.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
        BlockPos pos = place(player, ModContent.MOLECULAR_AUTO_CRAFTER.get(), new BlockPos(2800, 64, -2800));
        ItemStack terminal = new ItemStack(ModContent.BUILDING_ACCESS_TERMINAL.get());
        BuildingTerminal.saveBindings(terminal, List.of(BuildingTerminal.binding(player.level().getBlockEntity(pos))));
        player.setItemInHand(InteractionHand.MAIN_HAND, terminal);

        terminal.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        BuildingTerminalScreen screen = assertInstanceOf(BuildingTerminalScreen.class, Minecraft.getInstance().screen);
        player.tick();
        Minecraft.getInstance().tick();

        // The row's card carries the machine's name; clicking it opens the machine through the terminal.
        click(screen, ModContent.MOLECULAR_AUTO_CRAFTER.get().getName());
        assertInstanceOf(MolecularAutoCrafterScreen.class, Minecraft.getInstance().screen);
    }

    static ServerPlayer player(String name) {
        StandInHost.Game game = TestGame.get();
        ServerLevel level = game.server().overworld();
        ServerPlayer player = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), name));
        game.server().getPlayerList().placeNewPlayer(player);
        NetworkRegistry.setClientPlayer(player);
        return player;
    }

    /** Places the block as the player does, on stone below pos, with the player standing south of it. */
    static BlockPos place(ServerPlayer player, Block block, BlockPos pos) {
        BlockPos below = pos.below();
        player.level().setBlock(below, Blocks.STONE.defaultBlockState(), 3);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180F, 0F);
        ItemStack stack = new ItemStack(block);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
        return pos;
    }

    /** Clicks the visible, active widget with this label, as the mouse would at its top-left corner. */
    static void click(Screen screen, Component label) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.active
                    && widget.getMessage().getString().equals(label.getString())) {
                assertTrue(screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0));
                return;
            }
        }
        throw new AssertionError("No control labelled " + label.getString());
    }
}
