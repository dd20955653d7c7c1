/*
 * Runs the building features on the shared server. It deploys a fresh package of every orderable
 * type and checks that each controller formed. It binds a machine to the access terminal, then
 * opens it and removes it from the terminal's menu. It feeds the folding assembler a package
 * pattern's materials. The helpers add a player near a spot, place blocks as a player would, click
 * blocks, and tell whether any kind of controller counts as formed.
 */
package com.zenrefen.molecularmanipulator.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;

import com.mojang.authlib.GameProfile;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.FoldingAssemblerBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.menu.BuildingTerminalMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularAutoCrafterMenu;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;
import com.zenrefen.molecularmanipulator.registry.BuildingContent;
import com.zenrefen.molecularmanipulator.registry.ModContent;
import com.zenrefen.molecularmanipulator.terminal.BuildingTerminal;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The machines a package holds, the terminal that reaches them and the assembler that makes fresh packages. */
class BuildingMachinesTest {
    /**
     * Each test instance reads the shared game's server and overworld.
     */
    private final MinecraftServer server = TestGame.get().server();
    private final ServerLevel level = server.overworld();

    /**
     * Adds a named player 3.5 blocks south of the spot, facing north at it. It is registered as
     * the client's player, so payloads sent from the client side come from it.
     */
    private ServerPlayer join(String name, BlockPos near) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        player.moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 3.5, 180F, 0F);
        NetworkRegistry.setClientPlayer(player);
        return player;
    }

    /** Places the block as the player does, on stone below the position. */
    private BlockPos place(ServerPlayer player, Block block, BlockPos pos) {
        // Stone under the target gives the placement a top face to click, so the block lands on
        // pos.
        BlockPos below = pos.below();
        level.setBlock(below, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack stack = new ItemStack(block.asItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
        return pos;
    }

    /**
     * Uses the held item on the top face of pos through the server's game mode, the way a right
     * click would.
     */
    private static void click(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Each controller type reports formation by its own method. Any other block entity counts as
     * not formed, which fails the check.
     */
    private static boolean formed(BlockEntity controller) {
        return switch (controller) {
            case MolecularCenterBlockEntity array -> array.isFormed();
            case MatterFabricationBlockEntity well -> well.isStructureFormed();
            case OmniComputationCoreBlockEntity omni -> omni.isStructureFormed();
            case SingularityBlockEntity singularity -> singularity.formed();
            case StarComputationEngineCoreBlockEntity engine -> engine.isFormed();
            default -> false;
        };
    }

    @Test
    void aFreshPackageOfEachOrderableTypeDeploysAFormedMachine() {
        BlockPos centre = new BlockPos(-3400, 100, 3400);
        ServerPlayer player = join("orderer", centre);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuildingContent.CALIBRATOR.get()));
        var bases = new LinkedHashMap<BuildingType, BlockPos>();
        for (BuildingType type : BuildingType.orderable()) {
            // Each package goes into the next free slot, and the deploy action names that slot's
            // index.
            int slot = player.getInventory().getFreeSlot();
            player.getInventory().setItem(slot, BuildingPackage.fresh(type));
            // Bases stand 50 blocks apart along x, starting at centre minus 150: the first at x
            // -3550, the fourth at -3400.
            BlockPos base = centre.offset(-150 + 50 * bases.size(), 0, 0);
            bases.put(type, base);
            PacketDistributor.sendToServer(new BuildingPayloads.Action(UUID.randomUUID(), BuildingPayloads.DEPLOY, slot,
                    base, Direction.NORTH, base));
        }
        // 200 ticks for every deployment to finish.
        for (int tick = 0; tick < 200; tick++) server.tickServer();

        bases.forEach((type, base) -> {
            BlockEntity controller = level.getBlockEntity(BuildingTransfer.controllerAtBase(type.template(), base));
            // The type's id names the failing type in the message.
            assertTrue(controller != null && formed(controller), type.id);
        });
        // No folded package is left in the inventory after deploying.
        assertFalse(player.getInventory().contains(new ItemStack(ModContent.FOLDED_BUILDING_PACKAGE.get())));
    }

    @Test
    void theTerminalBindsAMachineOnASneakClickThenListsOpensAndRemovesIt() {
        ServerPlayer player = join("caretaker", new BlockPos(-3400, 100, 3500));
        BlockPos machine = place(player, ModContent.MOLECULAR_AUTO_CRAFTER.get(), new BlockPos(-3400, 100, 3500));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.BUILDING_ACCESS_TERMINAL.get()));

        // A sneaking click binds the machine. Sneak is released right after, so later clicks open
        // the terminal instead.
        player.setShiftKeyDown(true);
        click(player, machine);
        player.setShiftKeyDown(false);
        // The newest action bar message confirms the binding by its translation key.
        var bound = (TranslatableContents) player.receivedActionBar().getLast().getContents();
        assertEquals("message.molecularmanipulator.building_terminal.bound", bound.getKey());
        assertEquals(1, BuildingTerminal.bindings(player.getMainHandItem()).size());

        // A plain click on the stone under the machine opens the terminal's menu.
        click(player, machine.below());
        var terminal = assertInstanceOf(BuildingTerminalMenu.class, player.containerMenu);
        assertEquals(BuildingTerminalMenu.Status.READY, terminal.directory.entries().getFirst().status());
        // The open request goes through the client's copy of the menu to the server. After it, the
        // server player has the machine's menu open.
        clientCopy(terminal).requestOpen(0);
        assertInstanceOf(MolecularAutoCrafterMenu.class, player.containerMenu);

        // Clicking again reopens the terminal, because the machine's menu replaced it.
        click(player, machine.below());
        clientCopy((BuildingTerminalMenu) player.containerMenu).requestRemove(0);
        // Removal clears both the binding stored on the held terminal and the open menu's
        // directory.
        assertTrue(BuildingTerminal.bindings(player.getMainHandItem()).isEmpty());
        assertTrue(((BuildingTerminalMenu) player.containerMenu).directory.entries().isEmpty());
    }

    /** The client's copy of the terminal menu, which sends its actions to the server's. */
    private static BuildingTerminalMenu clientCopy(BuildingTerminalMenu server) {
        // Replaces the client's menu only when it is not already the copy for this container id.
        var client = Minecraft.getInstance().player;
        if (!(client.containerMenu instanceof BuildingTerminalMenu copy) || copy.containerId != server.containerId) {
            // With no screen for the terminal, the client opens the copy as the open-menu packet makes it.
            client.containerMenu = BuildingTerminalMenu.TYPE.create(server.containerId, client.getInventory());
        }
        return (BuildingTerminalMenu) client.containerMenu;
    }

    @Test
    void thePoweredFoldingAssemblerTakesExactlyAPatternsMaterialsForAPackage() {
        ServerPlayer player = join("folder", new BlockPos(-3400, 100, 3600));
        BlockPos pos = place(player, BuildingContent.ASSEMBLER.get(), new BlockPos(-3400, 100, 3600));
        // A drive with an item cell beside it, on its grid.
        level.setBlockAndUpdate(pos.east(), AEBlocks.DRIVE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AEItems.ITEM_CELL_1K));
        click(player, pos.east());
        // Two level ticks pass before the assembler's patterns are read.
        for (int tick = 0; tick < 2; tick++) level.tick();
        var assembler = (FoldingAssemblerBlockEntity) level.getBlockEntity(pos);
        // Picks the pattern whose output is a Sequence Array package.
        var pattern = assembler.getAvailablePatterns().stream().filter(details ->
                BuildingType.SEQUENCE_ARRAY == BuildingPackage.type(((AEItemKey) details.getPrimaryOutput().what()).toStack()))
                .findFirst().orElseThrow();
        var inputs = new KeyCounter();
        for (var input : pattern.getInputs()) {
            // Uses the first accepted input of each slot, times the slot's multiplier, so the
            // counter holds exactly what one craft takes.
            GenericStack stack = input.getPossibleInputs()[0];
            inputs.add(stack.what(), stack.amount() * input.getMultiplier());
        }
        var missing = new KeyCounter();
        missing.addAll(inputs);
        // Removing the first key drops that material entirely, leaving a set that is one material
        // short.
        missing.remove(inputs.getFirstKey());

        // Unpowered, the assembler is busy and takes nothing; powered, it takes exact materials and stores the package.
        assertFalse(assembler.pushPattern(pattern, new KeyCounter[]{inputs}));
        assembler.getMainNode().getGrid().getEnergyService().injectPower(10000, Actionable.MODULATE);
        // Powered but one material short, the push is refused.
        assertFalse(assembler.pushPattern(pattern, new KeyCounter[]{missing}));
        assertTrue(assembler.pushPattern(pattern, new KeyCounter[]{inputs}));
        assertTrue(assembler.hasPendingPackages());
        // One tick moves the pending package into grid storage.
        level.tick();
        assertFalse(assembler.hasPendingPackages());
        var storage = assembler.getMainNode().getGrid().getStorageService().getInventory();
        // A simulated extract of 2 returns only what is there, so 1 shows that exactly one package
        // was made.
        assertEquals(1, storage.extract(AEItemKey.of(BuildingPackage.fresh(BuildingType.SEQUENCE_ARRAY)), 2,
                Actionable.SIMULATE, null));
    }
}
