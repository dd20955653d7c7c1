/*
 * Server-side code that feeds an encoded pattern from an encoding terminal, or from a caller's
 * single stack, to Molecular Centres. The menu path validates the player and menu and copies the
 * output slot. It then either consumes a duplicate and refunds a blank, or hands the copy to the
 * shared upload loop with a guard that re-checks the menu and grid. MolecularCenterPatternTransfer
 * does the actual move from a source slot.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.core.definitions.AEItems;
import appeng.helpers.IPatternTerminalMenuHost;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.util.inv.AppEngInternalInventory;

import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterLogic;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterPatternTransfer;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Moves exactly one encoded pattern from a native AE2 pattern encoding menu into
 * the first uploadable Molecular Centre sequence slot on the grid.
 */
public final class SequenceArrayPatternUpload {
	public static final String ENCODE_WITHOUT_UPLOAD =
			"molecularmanipulator:encode_without_upload";

	private SequenceArrayPatternUpload() {
	}

	/**
	 * Uploads the pattern in the menu's encoded output slot, or consumes it and
	 * refunds a blank pattern if the array already holds it.
	 */
	public static boolean uploadFromEncodingMenu(
			ServerPlayer player,
			PatternEncodingTermMenu menu) {
		// Runs only on the server thread, for the player who has this exact menu open and can
		// still use it; spectators are refused.
		if (player == null || menu == null
				|| !player.serverLevel().getServer().isSameThread()
				|| menu.isClientSide()
				|| player.containerMenu != menu
				|| menu.getPlayer() != player
				|| !menu.isValidMenu()
				|| !menu.stillValid(player)
				|| player.isSpectator()) {
			return false;
		}
		// The target must be both an action host, for grid access, and a pattern terminal, for the
		// encoded and blank inventories.
		if (!(menu.getTarget() instanceof IActionHost host)
				|| !(menu.getTarget() instanceof IPatternTerminalMenuHost terminal)) {
			return false;
		}
		IGridNode node = host.getActionableNode();
		// A host with no node, or a node that is not on a grid, cannot upload.
		IGrid grid = node == null ? null : node.getGrid();
		if (grid == null) {
			return false;
		}

		// AE2 stores the fresh encoding in the output slot; work on a server-side copy.
		InternalInventory patterns = terminal.getLogic().getEncodedPatternInv();
		ItemStack pattern = patterns.getStackInSlot(0).copy();
		// A stack of two or more encoded patterns is left untouched, because only a single pattern
		// is ever moved.
		if (pattern.getCount() != 1
				|| !MolecularCenterLogic.isSupportedPattern(pattern)) {
			return false;
		}
		if (containsPatternOnSequenceArray(pattern, grid)) {
			// Already on the array: consume the duplicate encoding and refund
			// the blank pattern.
			if (!consumeEncodedPattern(patterns, pattern)) {
				return false;
			}
			// insertItem returns what did not fit, so when the blank slot is full the refund goes
			// to the player's inventory instead.
			ItemStack blank = terminal.getLogic().getBlankPatternInv()
					.insertItem(0, AEItems.BLANK_PATTERN.stack(), false);
			if (!blank.isEmpty()) {
				player.getInventory().placeItemBackInInventory(blank, false);
			}
			sendDuplicateMessage(player);
		} else if (!uploadToSequenceArray(
				player,
				pattern,
				grid,
				patterns,
				() -> player.containerMenu == menu
						&& menu.isValidMenu()
						&& menu.stillValid(player)
						&& host.getActionableNode() != null
						&& host.getActionableNode().getGrid() == grid)) {
			return false;
		}

		// Both the duplicate path and the upload path changed terminal inventories, so the changes
		// are saved and then broadcast to the client.
		terminal.getLogic().saveChanges();
		menu.broadcastChanges();
		return true;
	}

	/** Uploads a copy of a single pattern through a temporary one-slot inventory. */
	public static boolean uploadToSequenceArray(
			ServerPlayer player,
			ItemStack pattern,
			IGrid grid) {
		// Exactly one pattern is required; only the copy placed in the one-slot source inventory
		// is moved.
		if (pattern == null || pattern.isEmpty() || pattern.getCount() != 1) {
			return false;
		}
		var source = new AppEngInternalInventory(1);
		source.setItemDirect(0, pattern.copy());
		return uploadToSequenceArray(
				player,
				pattern,
				grid,
				source,
				() -> true);
	}

	private static boolean uploadToSequenceArray(
			ServerPlayer player,
			ItemStack pattern,
			IGrid grid,
			InternalInventory source,
			BooleanSupplier sourceValid) {
		if (player == null || player.isSpectator()
				|| !player.serverLevel().getServer().isSameThread()
				|| grid == null
				|| !MolecularCenterLogic.isSupportedPattern(pattern)) {
			return false;
		}

		// Machines are tried in the order the grid returns them. A machine that fails a check, has
		// no free slot or refuses the transfer is skipped, but a machine that already holds the
		// pattern ends the whole search with false.
		for (MolecularCenterBlockEntity machine :
				grid.getMachines(MolecularCenterBlockEntity.class)) {
			if (machine == null
					|| !machine.isAutomaticPatternUploadEnabled()
					|| !machine.canAcceptExternalPatternUpload(pattern)) {
				continue;
			}

			MolecularCenterLogic logic = machine.getLogic();
			if (logic.containsUploadPattern(pattern)) {
				// A duplicate upload is refused.
				return false;
			}
			// A negative slot means no upload slot is free, so the next machine is tried.
			int slot = logic.firstUploadSlot();
			// Besides the caller's check, the transfer guard requires the machine to stay on this
			// grid with automatic upload enabled.
			if (slot >= 0 && MolecularCenterPatternTransfer.fromInventory(
					source,
					0,
					logic.getFullPatternInventory(),
					slot,
					() -> sourceValid.getAsBoolean()
							&& machine.getMainNode().getGrid() == grid
							&& machine.isAutomaticPatternUploadEnabled()
							&& machine.canAcceptExternalPatternUpload())) {
				return true;
			}
		}
		return false;
	}

	private static boolean consumeEncodedPattern(
			InternalInventory source,
			ItemStack original) {
		// If the slot no longer matches the copy, nothing is extracted.
		if (!ItemStack.matches(original, source.getStackInSlot(0))) {
			return false;
		}
		boolean consumed = false;
		try {
			ItemStack extracted = source.extractItem(0, 1, false);
			// Consumption succeeds only when the one extracted item equals the copy and the slot
			// is left empty. Otherwise the finally block writes the copy back, undoing a partial
			// or mismatched extraction.
			consumed = ItemStack.matches(original, extracted)
					&& source.getStackInSlot(0).isEmpty();
			return consumed;
		} finally {
			// Restore the original pattern if consumption failed.
			if (!consumed) {
				source.setItemDirect(0, original.copy());
			}
		}
	}

	public static boolean containsPatternOnSequenceArray(
			ItemStack pattern,
			IGrid grid) {
		if (pattern == null || pattern.isEmpty() || grid == null
				|| !MolecularCenterLogic.isSupportedPattern(pattern)) {
			return false;
		}
		for (MolecularCenterBlockEntity machine :
				grid.getMachines(MolecularCenterBlockEntity.class)) {
			// Unlike the upload loop, this check also requires the machine's own node to be on
			// this grid before the machine counts.
			if (machine != null
					&& machine.isAutomaticPatternUploadEnabled()
					&& machine.getMainNode().getGrid() == grid
					&& machine.canAcceptExternalPatternUpload(pattern)
					&& machine.getLogic().containsUploadPattern(pattern)) {
				return true;
			}
		}
		return false;
	}

	public static void sendDuplicateMessage(ServerPlayer player) {
		if (player != null) {
			player.sendSystemMessage(Component.translatable(
					"message.molecularmanipulator.pattern_upload.duplicate"));
		}
	}

	public interface EncodingMenu {
		boolean molecularmanipulator$isUploadSuppressed();
	}
}
