package com.zenrefen.molecularmanipulator.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.click;
import static com.zenrefen.molecularmanipulator.starcomputation.StarComputationEngineTest.playerAt;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.GridHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.StorageCells;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.blockentity.storage.MEChestBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.PatternEncodingTerminalPart;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterPatternMigration;
import com.zenrefen.molecularmanipulator.integration.ae2.SequenceArrayPatternUpload;
import com.zenrefen.molecularmanipulator.item.RecoveredPatternInputItem;
import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** The Sequence Array's patterns: uploads from the encoding terminal, migration from providers, recovered inputs. */
class SequenceArrayPatternsTest {
    private final ServerLevel level = TestGame.get().server().overworld();

    /** A formed array: its controller with the molecular core above it. */
    private MolecularCenterBlockEntity formedArray(BlockPos pos) {
        level.setBlockAndUpdate(pos.above(), Blocks.IRON_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(pos, ModContent.MOLECULAR_CENTER_CONTROLLER.get().defaultBlockState());
        MolecularCenterBlockEntity array = (MolecularCenterBlockEntity) level.getBlockEntity(pos);
        assertTrue(array.isFormed());
        return array;
    }

    private static ItemStack pattern(int diamonds) {
        return PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(Items.STONE), 1)),
                List.of(new GenericStack(AEItemKey.of(Items.DIAMOND), diamonds)));
    }

    @Test
    void aPatternEncodedOnTheGridGoesToTheArrayAndADuplicateGivesItsBlankBack() {
        BlockPos pos = new BlockPos(4200, 100, 4200);
        MolecularCenterBlockEntity array = formedArray(pos);
        ServerPlayer player = playerAt(level, pos, "encoder");
        // A terminal on a cable to the array, its menu open for the player.
        PatternEncodingTerminalPart terminal = new PatternEncodingTerminalPart();
        terminal.getMainNode().create(level, pos.east());
        GridHelper.createConnection(terminal.getGridNode(), array.getMainNode().getNode());
        PatternEncodingTermMenu menu = new PatternEncodingTermMenu(null, 1, player.getInventory(), terminal, true);
        player.containerMenu = menu;
        var encoded = terminal.getLogic().getEncodedPatternInv();

        encoded.setItemDirect(0, pattern(9));
        assertTrue(SequenceArrayPatternUpload.uploadFromEncodingMenu(player, menu));
        assertTrue(encoded.getStackInSlot(0).isEmpty());
        assertTrue(ItemStack.matches(pattern(9), array.getTerminalPatternInventory().getStackInSlot(0)));

        encoded.setItemDirect(0, pattern(9));
        assertTrue(SequenceArrayPatternUpload.uploadFromEncodingMenu(player, menu));
        assertTrue(encoded.getStackInSlot(0).isEmpty());
        assertTrue(array.getTerminalPatternInventory().getStackInSlot(1).isEmpty());
        assertTrue(AEItems.BLANK_PATTERN.is(terminal.getLogic().getBlankPatternInv().getStackInSlot(0)));
        assertEquals("message.molecularmanipulator.pattern_upload.duplicate",
                ((TranslatableContents) player.receivedMessages().getLast().getContents()).getKey());
    }

    @Test
    void migrationMovesAProvidersSupportedPatternsIntoTheArrayAndLeavesTheOthers() {
        BlockPos pos = new BlockPos(4200, 100, 4300);
        MolecularCenterBlockEntity array = formedArray(pos);
        level.setBlockAndUpdate(pos.east(), AEBlocks.PATTERN_PROVIDER.defaultBlockState());
        var provider = ((PatternProviderBlockEntity) level.getBlockEntity(pos.east())).getTerminalPatternInventory();
        array.getGrid().getEnergyService().injectPower(10_000, Actionable.MODULATE);
        // A pattern without outputs is broken: it does not decode.
        ItemStack broken = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(Items.STONE), 1)), List.of());
        provider.setItemDirect(0, pattern(1));
        provider.setItemDirect(1, broken);
        provider.setItemDirect(2, pattern(2));

        var result = MolecularCenterPatternMigration.migrate(array, playerAt(level, pos, "migrator"));
        assertEquals(2, result.fromProviders(), result.toString());
        assertTrue(provider.getStackInSlot(0).isEmpty() && provider.getStackInSlot(2).isEmpty());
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
        RecoveredPatternInputItem.addDrop(AEItemKey.of(Items.STONE), 100, drops);
        ServerPlayer player = playerAt(level, pos, "recoverer");
        player.setItemInHand(InteractionHand.MAIN_HAND, drops.getFirst());

        click(player, pos);
        assertEquals(100, chest.getCellInventory(0).getAvailableStacks().get(AEItemKey.of(Items.STONE)));
        assertTrue(player.getMainHandItem().isEmpty());
    }
}
