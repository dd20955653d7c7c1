/*
 * Drives the End warp pad on the shared test server: placing it from its item and breaking it as
 * one 27-cell block, dialling glyph keys, inserting and taking back a pearl, and activating it
 * with matching or non-matching glyphs. Every test places its pad at its own coordinates so pads
 * never overlap. The helpers turn pad-local positions into world hits: placePad returns the core,
 * and hit and click offset a canonical point from the core's lower corner and send the use to
 * whichever cell holds that point. Players join through the player list and become the client
 * player, so server-to-client payloads reach them.
 */
package com.zenrefen.molecularmanipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.block.EndWarpPadBlock;
import com.zenrefen.molecularmanipulator.block.WarpCoordinateInscriptionBlock;
import com.zenrefen.molecularmanipulator.block.WarpPadGeometry;
import com.zenrefen.molecularmanipulator.blockentity.EndWarpPadBlockEntity;
import com.zenrefen.molecularmanipulator.client.render.WarpTransitionOverlay;
import com.zenrefen.molecularmanipulator.network.WarpScreenPayload;
import com.zenrefen.molecularmanipulator.registry.WarpContent;
import com.zenrefen.molecularmanipulator.world.EndWarpRuinStructure;
import com.zenrefen.molecularmanipulator.world.EndWarpTravel;
import com.zenrefen.molecularmanipulator.world.WarpCoordinates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

class EndWarpPadTest {
    @Test
    void placingBuildsTheTwentySevenCellsAndBreakingOneRemovesThemAll() {
        ServerLevel level = TestGame.get().server().overworld();
        ServerPlayer player = join(level, "builder");
        // placePad builds on top of the given block, so the core sits at y 71.
        BlockPos core = placePad(level, player, new BlockPos(400, 70, 400));
        for (int part = 0; part < 27; part++) {
            BlockState cell = level.getBlockState(core.offset(WarpPadGeometry.offset(part)));
            assertTrue(cell.is(WarpContent.WARP_PAD.get()));
            // Part numbers must match WarpPadGeometry's offset order: the cell at offset(part)
            // carries PART equal to part.
            assertEquals(part, cell.getValue(EndWarpPadBlock.PART));
        }
        BlockPos corner = core.offset(1, 1, -1);
        BlockState broken = level.getBlockState(corner);
        // Calls playerWillDestroy and then removeBlock, in the order a player's break uses them.
        // The whole structure must be gone afterwards, not only the broken corner.
        broken.getBlock().playerWillDestroy(level, corner, broken, player);
        level.removeBlock(corner, false);
        for (int part = 0; part < 27; part++) assertTrue(level.getBlockState(core.offset(WarpPadGeometry.offset(part))).isAir());
    }

    @Test
    void clickingAKeyCyclesItsGlyphAndThePearlGoesInAndComesOut() {
        ServerLevel level = TestGame.get().server().overworld();
        ServerPlayer player = join(level, "dialler");
        BlockPos core = placePad(level, player, new BlockPos(420, 70, 400));
        EndWarpPadBlockEntity pad = (EndWarpPadBlockEntity) level.getBlockEntity(core);
        click(level, player, core, WarpPadGeometry.KEYS[1].center());
        click(level, player, core, WarpPadGeometry.KEYS[1].center());
        // Two plain clicks take key 1 from 0 to 2, so each click advances the glyph by one.
        assertEquals(2, pad.glyph(1));
        player.setShiftKeyDown(true);
        click(level, player, core, WarpPadGeometry.KEYS[1].center());
        player.setShiftKeyDown(false);
        // A shift-click steps back by one, from 2 to 1, and key 0 stays at 0, so keys change
        // independently.
        assertEquals(1, pad.glyph(1));
        assertEquals(0, pad.glyph(0));

        // insertPearl clicks with the pearl in hand. The pad takes the single pearl, leaving the
        // hand empty, and an empty-handed click on the same spot gives it back to the inventory.
        insertPearl(level, player, core);
        assertTrue(pad.hasPearl());
        assertTrue(player.getMainHandItem().isEmpty());
        click(level, player, core, WarpPadGeometry.PEARL.center());
        assertTrue(!pad.hasPearl() && player.getInventory().contains(new ItemStack(Items.ENDER_PEARL)));
    }

    @Test
    void activationWithTheSeedsGlyphsPreparesTheLabAndWarpsThePlayerToItsPad() {
        MinecraftServer server = TestGame.get().server();
        ServerLevel end = server.getLevel(Level.END);
        ServerPlayer player = join(end, "traveller");
        List<Integer> screens = new ArrayList<>();
        // Records the phase of every warp-screen payload in the order it arrives. The finally
        // block puts the overlay's handler back, so later tests see normal client behaviour.
        WarpScreenPayload.setClientHandler(payload -> screens.add(payload.phase()));
        try {
            BlockPos core = placePad(end, player, new BlockPos(100, 80, 100));
            EndWarpPadBlockEntity pad = (EndWarpPadBlockEntity) end.getBlockEntity(core);
            for (int key = 0; key < 3; key++) {
                while (pad.glyph(key) != WarpCoordinates.glyph(end.getSeed(), key)) click(end, player, core, WarpPadGeometry.KEYS[key].center());
            }
            insertPearl(end, player, core);
            // The player must stand at the pad's standing spot for activation to count.
            player.setPos(Vec3.atLowerCornerOf(core).add(WarpPadGeometry.STANDING_OFFSET));
            click(end, player, core, WarpPadGeometry.ACTIVATION.center());

            Vec3 arrival = Vec3.atLowerCornerOf(EndWarpTravel.labPad()).add(WarpPadGeometry.STANDING_OFFSET);
            // Ticks for at most 600 server ticks, stopping early on arrival. If the warp never
            // happens, the loop runs out and the assertion below fails instead of the test
            // hanging.
            for (int tick = 0; tick < 600 && !player.position().equals(arrival); tick++) server.tickServer();
            assertEquals(arrival, player.position());
            // The phases must arrive exactly in this order, with none missing and none repeated.
            assertEquals(List.of(3, 1, 2), screens);
            // Entering the End also raised the ruin, with the seed's glyphs on its inscriptions.
            assertTrue(end.getBlockState(EndWarpTravel.sourcePad()).is(WarpContent.WARP_PAD.get()));
            // The ruin's inscription at offset (28, 22, 22) from its origin shows key 2's glyph
            // for this seed.
            assertEquals(WarpCoordinates.glyph(end.getSeed(), 2), end.getBlockState(EndWarpRuinStructure.ORIGIN.offset(28, 22, 22))
                    .getValue(WarpCoordinateInscriptionBlock.GLYPH));
        } finally {
            WarpScreenPayload.setClientHandler(WarpTransitionOverlay::begin);
        }
    }

    @Test
    void activationWithOtherGlyphsIsRefused() {
        ServerLevel end = TestGame.get().server().getLevel(Level.END);
        ServerPlayer player = join(end, "lost");
        BlockPos core = placePad(end, player, new BlockPos(140, 80, 100));
        insertPearl(end, player, core);
        player.setPos(Vec3.atLowerCornerOf(core).add(WarpPadGeometry.STANDING_OFFSET));
        // No key has been clicked, so every glyph keeps its starting value. The test relies on the
        // seed's glyphs not all matching those.
        click(end, player, core, WarpPadGeometry.ACTIVATION.center());
        assertEquals("message.molecularmanipulator.end_warp.wrong_coordinates",
                ((TranslatableContents) player.receivedActionBar().getLast().getContents()).getKey());
        // A refused activation reports the wrong_coordinates key on the action bar and leaves the
        // pad not charging.
        assertTrue(!((EndWarpPadBlockEntity) end.getBlockEntity(core)).isCharging());
    }

    private static ServerPlayer join(ServerLevel level, String name) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        level.getServer().getPlayerList().placeNewPlayer(player);
        // Makes this player the target of client-bound payloads. That matters for the warp test,
        // which watches the screen payloads.
        NetworkRegistry.setClientPlayer(player);
        return player;
    }

    /** Places the pad from the hand on the block below; the player faces south, so the pad faces north. */
    private static BlockPos placePad(ServerLevel level, ServerPlayer player, BlockPos below) {
        ItemStack stack = new ItemStack(WarpContent.WARP_PAD_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
        // Empties the hand, so later click calls go through useWithoutItem as an empty-handed
        // player would.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return below.above();
    }

    private static BlockHitResult hit(BlockPos core, Vec3 canonical) {
        // Canonical points are offsets from the core's lower corner. BlockPos.containing then
        // picks the cell the point falls in, which may be a neighbouring cell rather than the
        // core.
        Vec3 at = Vec3.atLowerCornerOf(core).add(canonical);
        return new BlockHitResult(at, Direction.UP, BlockPos.containing(at), false);
    }

    private static void click(ServerLevel level, ServerPlayer player, BlockPos core, Vec3 canonical) {
        BlockHitResult hit = hit(core, canonical);
        // Sends the click to that cell's state, so each part's own use handling runs.
        level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
    }

    private static void insertPearl(ServerLevel level, ServerPlayer player, BlockPos core) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL));
        BlockHitResult hit = hit(core, WarpPadGeometry.PEARL.center());
        // Uses the held pearl on the pearl slot's cell, along the with-item path.
        level.getBlockState(hit.getBlockPos()).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
    }
}
