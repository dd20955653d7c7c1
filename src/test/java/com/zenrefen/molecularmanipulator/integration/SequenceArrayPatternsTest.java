/*
 * Checks the Sequence Array's patterns in the running test server. A controller on stone with a
 * core above forms the array, and a crafting pattern uploaded to it is then offered on its grid
 * and crafted by pushes. Breaking the core withdraws the pattern. The encoding terminal sends new
 * patterns to the array, migration pulls decodable patterns out of a pattern provider, and a
 * recovered pattern input empties into an ME chest. Each test uses its own distant position in the
 * shared overworld, and players are made and act through StarComputationEngineTest's playerAt and
 * click helpers.
 */
package com.zenrefen.molecularmanipulator.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.GridHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.blockentity.storage.MEChestBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.me.service.CraftingService;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.PatternEncodingTerminalPart;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterPatternMigration;
import com.zenrefen.molecularmanipulator.client.MolecularAutoCrafterTest;
import com.zenrefen.molecularmanipulator.crafting.MolecularBatchDispatchContext;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceArrayPatternUpload;
import com.zenrefen.molecularmanipulator.item.RecoveredPatternInputItem;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;

/** The Sequence Array's patterns: uploads from the encoding terminal, migration from providers, recovered inputs, crafting. */
class SequenceArrayPatternsTest {
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey OBSIDIAN = AEItemKey.of(Items.OBSIDIAN);

    private final ServerLevel level = TestGame.get().server().overworld();

    /** A formed array as the player builds it: the controller on stone, the molecular core on it, then a structure check. */
    private MolecularCenterBlockEntity formedArray(ServerPlayer player, BlockPos pos) {
        // Stone goes below first, then the controller is placed by a click on pos and an iron
        // block by a click on the block above it.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.MOLECULAR_CENTER_CONTROLLER.get()));
        click(player, pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.IRON_BLOCK));
        click(player, pos.above());
        // Twenty level ticks let the structure check run before isFormed is asserted.
        for (int tick = 0; tick < 20; tick++) level.tick();
        MolecularCenterBlockEntity array = (MolecularCenterBlockEntity) level.getBlockEntity(pos);
        assertTrue(array.isFormed());
        return array;
    }

    /**
     * One stone in and the given number of diamonds out. Equal counts give matching stacks, which
     * the upload and migration checks rely on.
     */
    private static ItemStack pattern(int diamonds) {
        return PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(Items.STONE), 1)),
                List.of(new GenericStack(AEItemKey.of(Items.DIAMOND), diamonds)));
    }

    private static ItemStack encodedBy(String player, ItemStack pattern) {
        CompoundTag tag = new CompoundTag();
        tag.putString("encodePlayer", player);
        // Sets the whole custom data, so encodePlayer is its only entry.
        pattern.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return pattern;
    }

    /** A formed array beside a drive with a 1k cell on a powered grid, the crafting pattern of two obsidian uploaded to it. */
    private MolecularCenterBlockEntity craftingArray(ServerPlayer player, BlockPos pos) {
        MolecularCenterBlockEntity array = formedArray(player, pos);
        // The drive sits east of the array, and clicking it with the 1k cell puts the cell in.
        level.setBlockAndUpdate(pos.east(), AEBlocks.DRIVE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, AEItems.ITEM_CELL_1K.stack());
        click(player, pos.east());
        // The grid is powered with 10,000 before the upload.
        array.getGrid().getEnergyService().injectPower(10_000, Actionable.MODULATE);
        // Every crafting test depends on this upload succeeding during setup.
        assertTrue(SequenceArrayPatternUpload.uploadToSequenceArray(player, MolecularAutoCrafterTest.obsidianPattern(), array.getGrid()));
        return array;
    }

    /** A diamond and a stone, times the copies, in the pattern's two input slots. */
    private static KeyCounter[] inputs(long copies) {
        KeyCounter diamond = new KeyCounter();
        diamond.add(DIAMOND, copies);
        KeyCounter stone = new KeyCounter();
        stone.add(STONE, copies);
        return new KeyCounter[] {diamond, stone};
    }

    /**
     * The grid's storage inventory, where crafted obsidian is counted.
     */
    private static MEStorage storage(MolecularCenterBlockEntity array) {
        return array.getGrid().getStorageService().getInventory();
    }

    @Test
    void anUploadedPatternIsOfferedByTheGridAndAPushCraftsItsOutputsForEachCopyOfTheBatch() {
        BlockPos pos = new BlockPos(4200, 100, 4500);
        MolecularCenterBlockEntity array = craftingArray(playerAt(level, pos, "crafter"), pos);
        var crafting = (CraftingService) array.getGrid().getCraftingService();
        // The obsidian pattern as the crafting service lists it; the next line checks that the
        // array's logic is its first provider.
        IPatternDetails pattern = crafting.getCraftingFor(OBSIDIAN).iterator().next();
        assertSame(array.getLogic(), crafting.getProviders(pattern).iterator().next());

        // One copy puts 2 obsidian into the grid's storage.
        assertTrue(array.getLogic().pushPattern(pattern, inputs(1)));
        assertEquals(2, storage(array).getAvailableStacks().get(OBSIDIAN));

        KeyCounter[] delivery = inputs(5);
        // Opens a batch of 5 copies with inputs(5) as the delivery and inputs(1) as the unit.
        // try-with-resources closes it right after the one push.
        try (var batch = MolecularBatchDispatchContext.open(UUID.randomUUID(), pattern, delivery, inputs(1), 5, null)) {
            assertTrue(array.getLogic().pushPattern(pattern, delivery));
        }
        // One push inside the batch context crafts all 5 copies: 2 + 5 × 2 = 12.
        assertEquals(12, storage(array).getAvailableStacks().get(OBSIDIAN));
    }

    @Test
    void anArrayNoLongerFormedOffersNoPatternAndRefusesAPushUntilFormedAgain() {
        BlockPos pos = new BlockPos(4200, 100, 4600);
        ServerPlayer player = playerAt(level, pos, "breaker");
        MolecularCenterBlockEntity array = craftingArray(player, pos);
        var crafting = (CraftingService) array.getGrid().getCraftingService();
        IPatternDetails pattern = array.getLogic().getAvailablePatterns().getFirst();
        // Destroying the iron block above the controller breaks the structure, and the 20 ticks
        // let the array see it.
        player.gameMode.destroyBlock(pos.above());
        for (int tick = 0; tick < 20; tick++) level.tick();

        assertFalse(array.isFormed());
        // The pattern leaves the crafting service and a push is refused, so no obsidian is made.
        assertTrue(crafting.getCraftingFor(OBSIDIAN).isEmpty());
        assertFalse(array.getLogic().pushPattern(pattern, inputs(1)));
        assertEquals(0, storage(array).getAvailableStacks().get(OBSIDIAN));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.IRON_BLOCK));
        click(player, pos.above());
        for (int tick = 0; tick < 20; tick++) level.tick();
        // Placing the core again and ticking brings back the same pattern, compared by equality.
        assertEquals(Set.of(pattern), crafting.getCraftingFor(OBSIDIAN));
    }

    @Test
    void aPatternEncodedOnTheGridGoesToTheArrayAndAnotherPlayersEncodingOfItGivesItsBlankBack() {
        BlockPos pos = new BlockPos(4200, 100, 4200);
        ServerPlayer player = playerAt(level, pos, "encoder");
        MolecularCenterBlockEntity array = formedArray(player, pos);
        // A terminal on a cable to the array, its menu open for the player.
        PatternEncodingTerminalPart terminal = new PatternEncodingTerminalPart();
        terminal.getMainNode().create(level, pos.east());
        GridHelper.createConnection(terminal.getGridNode(), array.getMainNode().getNode());
        PatternEncodingTermMenu menu = new PatternEncodingTermMenu(null, 1, player.getInventory(), terminal, true);
        player.containerMenu = menu;
        var encoded = terminal.getLogic().getEncodedPatternInv();

        // The player's Encode click: encode runs on the server with the new pattern in the encoded slot.
        encoded.setItemDirect(0, encodedBy("encoder", pattern(9)));
        // encode empties the encoded slot, and the same stack lands in the array's first terminal
        // pattern slot.
        menu.encode();
        assertTrue(encoded.getStackInSlot(0).isEmpty());
        assertTrue(ItemStack.matches(encodedBy("encoder", pattern(9)), array.getTerminalPatternInventory().getStackInSlot(0)));

        // The same pattern with another player's encodePlayer is not stored in the next slot. A
        // blank pattern comes back to the terminal's blank slot and a duplicate message goes to
        // the player.
        encoded.setItemDirect(0, encodedBy("another", pattern(9)));
        menu.encode();
        assertTrue(encoded.getStackInSlot(0).isEmpty());
        assertTrue(array.getTerminalPatternInventory().getStackInSlot(1).isEmpty());
        assertTrue(AEItems.BLANK_PATTERN.is(terminal.getLogic().getBlankPatternInv().getStackInSlot(0)));
        assertEquals("message.molecularmanipulator.pattern_upload.duplicate",
                ((TranslatableContents) player.receivedMessages().getLast().getContents()).getKey());
    }

    @Test
    void migrationMovesAProvidersSupportedPatternsIntoTheArrayAndLeavesTheOthers() {
        BlockPos pos = new BlockPos(4200, 100, 4300);
        ServerPlayer player = playerAt(level, pos, "migrator");
        MolecularCenterBlockEntity array = formedArray(player, pos);
        level.setBlockAndUpdate(pos.east(), AEBlocks.PATTERN_PROVIDER.defaultBlockState());
        var provider = ((PatternProviderBlockEntity) level.getBlockEntity(pos.east())).getTerminalPatternInventory();
        array.getGrid().getEnergyService().injectPower(10_000, Actionable.MODULATE);
        // A pattern without outputs is broken: it does not decode.
        ItemStack broken = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(Items.STONE), 1)), List.of());
        // Slots 0 and 2 hold decodable patterns and slot 1 holds the broken one.
        provider.setItemDirect(0, pattern(1));
        provider.setItemDirect(1, broken);
        provider.setItemDirect(2, pattern(2));

        var result = MolecularCenterPatternMigration.migrate(array, player);
        // Two patterns are counted as moved from providers, and the result's text is the failure
        // message.
        assertEquals(2, result.fromProviders(), result.toString());
        assertTrue(provider.getStackInSlot(0).isEmpty() && provider.getStackInSlot(2).isEmpty());
        // The broken pattern stays unchanged in its slot.
        assertTrue(ItemStack.matches(broken, provider.getStackInSlot(1)));
        assertTrue(array.getLogic().containsUploadPattern(pattern(1)) && array.getLogic().containsUploadPattern(pattern(2)));
    }

    @Test
    void aRecoveredPatternInputUsedOnAnMEChestInsertsItsContents() {
        BlockPos pos = new BlockPos(4200, 100, 4400);
        level.setBlockAndUpdate(pos, AEBlocks.CHEST.defaultBlockState());
        MEChestBlockEntity chest = (MEChestBlockEntity) level.getBlockEntity(pos);
        ItemStack cell = AEItems.ITEM_CELL_1K.stack();
        chest.setCell(cell, StorageCells.getCellInventory(cell, null));
        // More than a stack is recovered as one wrapped input.
        List<ItemStack> drops = new ArrayList<>();
        // 100 stone, more than a stack of 64, makes one wrapped drop, which is the one put in the
        // player's hand.
        RecoveredPatternInputItem.addDrop(AEItemKey.of(Items.STONE), 100, drops);
        ServerPlayer player = playerAt(level, pos, "recoverer");
        player.setItemInHand(InteractionHand.MAIN_HAND, drops.getFirst());

        // Using the drop on the chest puts all 100 stone into the chest's cell and empties the
        // hand.
        click(player, pos);
        assertEquals(100, chest.getCellInventory(0).getAvailableStacks().get(AEItemKey.of(Items.STONE)));
        assertTrue(player.getMainHandItem().isEmpty());
    }
}
