/*
 * Builds the star computation engine in the shared test world and checks its behaviour. It must
 * form, open its menu, name a missing casing, place its first three rings from a player's anchors,
 * and trade research and upgrades for information and grid energy. Other tests reuse the public
 * helpers build, playerAt and click to set up an engine, a fresh player and a right-click that
 * needs no raycast. Each test builds at its own x coordinate so engines never overlap in the one
 * world.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import appeng.api.config.Actionable;
import appeng.core.definitions.AEBlocks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class StarComputationEngineTest {
    /** A north-facing core with its shell and foundation, as a player builds them. */
    public static StarComputationEngineCoreBlockEntity build(ServerLevel level, BlockPos core) {
        // The core goes down first. Every shell member is then placed as casing or observation
        // port by its declared material, and each foundation member at the position it takes for a
        // north-facing core.
        level.setBlockAndUpdate(core, ModContent.STAR_COMPUTATION_ENGINE_CORE.get().defaultBlockState());
        for (var member : StarOrreryCoreStructure.members()) {
            level.setBlockAndUpdate(core.offset(member.offset()), (member.material() == StarOrreryCoreStructure.Material.CASING
                    ? ModContent.STAR_COMPUTATION_ENGINE_CASING.get() : ModContent.STAR_COMPUTATION_OBSERVATION_PORT.get()).defaultBlockState());
        }
        for (var member : StarOrreryFoundation.members()) {
            level.setBlockAndUpdate(StarOrreryFoundation.position(core, Direction.NORTH, member), (member.material() == StarOrreryFoundation.Material.PLINTH
                    ? ModContent.STAR_ORRERY_ENGRAVED_PLINTH.get() : ModContent.STAR_ORRERY_GILDED_PLINTH.get()).defaultBlockState());
        }
        // Twelve world ticks run before the block entity is returned, so the core's ticking has
        // run before callers assert formation.
        for (int tick = 0; tick < 12; tick++) level.tick();
        return (StarComputationEngineCoreBlockEntity) level.getBlockEntity(core);
    }

    public static ServerPlayer playerAt(ServerLevel level, BlockPos pos, String name) {
        // A random UUID makes each call a new player, and so a separate team of one when FTB Teams
        // is absent.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        level.getServer().getPlayerList().placeNewPlayer(player);
        // The player stands three and a half blocks toward +z of the block, at its center x and at
        // the block's own height.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 0F, 0F);
        return player;
    }

    public static void click(ServerPlayer player, BlockPos pos) {
        // A hit on the south face at the block's center goes straight to the server game mode, so
        // no line of sight or raycast is involved.
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
    }

    @Test
    void aBuiltEngineFormsOpensItsMenuAndNamesAMissingCasing() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos core = new BlockPos(1500, 120, 1500);
        StarComputationEngineCoreBlockEntity engine = build(level, core);
        ServerPlayer player = playerAt(level, core, "astronomer");
        assertTrue(engine.isFormed());

        click(player, core);
        assertInstanceOf(StarComputationEngineMenu.class, player.containerMenu);
        player.closeContainer();

        // Removing the block at offset (1, 1, 1) breaks the shell. The next click reports this
        // through a translatable message whose first argument is the casing's name.
        level.setBlockAndUpdate(core.offset(1, 1, 1), Blocks.AIR.defaultBlockState());
        click(player, core);
        assertTrue(!engine.isFormed());
        var message = (TranslatableContents) player.receivedMessages().getLast().getContents();
        assertEquals("message.molecularmanipulator.star_orrery.core_missing", message.getKey());
        assertEquals(ModContent.STAR_COMPUTATION_ENGINE_CASING.get().getName(), message.getArgs()[0]);
    }

    @Test
    void assemblyPlacesTheFirstThreeRingsFromThePlayersAnchors() {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos core = new BlockPos(1600, 120, 1500);
        StarComputationEngineCoreBlockEntity engine = build(level, core);
        ServerPlayer player = playerAt(level, core, "assembler");
        // anchors is the slot total of rings 0 to 2. The two stacks give the player that total
        // plus five.
        int anchors = StarOrreryLayout.slotCount(0) + StarOrreryLayout.slotCount(1) + StarOrreryLayout.slotCount(2);
        player.getInventory().add(new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), 64));
        player.getInventory().add(new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), anchors - 64 + 5));

        // Targets 1 to 3 each build one ring and must succeed in order. Afterwards exactly anchors
        // anchors are placed and five stay in the inventory.
        for (int target = 1; target <= 3; target++) assertTrue(engine.startUpgrade(target, player), "level " + target);

        assertEquals(3, engine.getLitRings());
        assertEquals(anchors, engine.getAnchorCount());
        assertEquals(5, player.getInventory().countItem(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get().asItem()));
        // Slot 62 of ring 2 holds an anchor block, so that ring has at least 63 slots.
        assertTrue(level.getBlockState(StarOrreryLayout.slot(core, Direction.NORTH, 2, 62)).is(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get()));
        // A fourth ring is not built directly: it is an upgrade with conditions and energy.
        assertTrue(!engine.startUpgrade(4, player));
    }

    @Test
    void researchIsBoughtWithInformationAndAnUpgradePaysItsEnergyToCompletion() throws CommandSyntaxException {
        ServerLevel level = TestGame.get().server().overworld();
        BlockPos core = new BlockPos(1700, 120, 1500);
        StarComputationEngineCoreBlockEntity engine = build(level, core);
        ServerPlayer player = playerAt(level, core, "researcher");
        click(player, core);
        player.closeContainer();
        player.getInventory().add(new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), 64));
        // 64 plus 26 gives the player 90 reference anchors for the three ring builds below, and 9
        // quantum anchors are added beside them.
        player.getInventory().add(new ItemStack(ModContent.REFERENCE_STAR_POSITION_ANCHOR.get(), 26));
        player.getInventory().add(new ItemStack(ModContent.QUANTUM_STAR_POSITION_ANCHOR.get(), 9));
        for (int target = 1; target <= 3; target++) engine.startUpgrade(target, player);
        // A drive with the creative disk beside an observation port, on the core's grid, and power for it.
        BlockPos drive = core.offset(0, 0, -2);
        level.setBlockAndUpdate(drive, AEBlocks.DRIVE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.CREATIVE_STAR_SIGNAL_DISK.get()));
        // Clicking the drive with the disk in hand inserts it. The hand is then emptied so that
        // later clicks carry nothing.
        click(player, drive);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        var energy = engine.getMainNode().getGrid().getEnergyService();
        // Two million units are injected, covering the one-million draw of the level 4 upgrade
        // checked below.
        energy.injectPower(2_000_000, Actionable.MODULATE);

        var commands = level.getServer().getCommands().getDispatcher();
        var source = new CommandSourceStack(player);
        // list returns the node count, five, and its last message names transfinite. Unlocking
        // foundation returns 1, while quantum is refused with a CommandSyntaxException.
        assertEquals(5, commands.execute("starresearch list", source));
        assertTrue(player.receivedMessages().getLast().getString().startsWith("molecularmanipulator:transfinite"));
        assertEquals(1, commands.execute("starresearch unlock molecularmanipulator:foundation", source));
        assertThrows(CommandSyntaxException.class, () -> commands.execute("starresearch unlock molecularmanipulator:quantum", source));

        // Level 4 asks for both foundation and material research.
        assertTrue(!engine.startUpgrade(4, player));
        // The refused upgrade leaves the status "conditions". Unlocking material then lets level 4
        // start.
        assertEquals("conditions", engine.getUpgradeStatus());
        assertEquals(1, commands.execute("starresearch unlock molecularmanipulator:material", source));
        assertTrue(engine.startUpgrade(4, player));
        double before = energy.getStoredPower();
        // Ticks run until the upgrade stops, for at most 100. By then the engine must have
        // certified level 4, lit a fourth ring, and drawn 1,000,000 energy within a tolerance of
        // 1.0.
        for (int tick = 0; tick < 100 && engine.isUpgradeRunning(); tick++) level.tick();
        assertEquals(4, engine.getCertifiedLevel());
        assertEquals(4, engine.getLitRings());
        assertEquals(1_000_000, before - energy.getStoredPower(), 1.0);

        // Overclock draws star signal every tick; without the disk it stops.
        engine.toggleOverclock();
        // One tick applies the toggle. After the drive is broken the disk's signal is gone, and
        // the next tick ends the overclock.
        level.tick();
        assertTrue(engine.isOverclocked());
        player.gameMode.destroyBlock(drive);
        level.tick();
        assertTrue(!engine.isOverclocked());
    }
}
