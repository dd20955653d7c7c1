/*
 * Returns the item listing of an ME storage. When the neoecoae mod is loaded and the storage
 * supports it, the listing comes from a sampled terminal snapshot; otherwise it is the storage's
 * own available stacks.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.config.FuzzyMode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.grid.crafting.display.terminal.TerminalInventorySnapshot;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class LiveStorageListing {
	private LiveStorageListing() {
	}

	/**
	 * Keeping the neoecoae types inside Eco means they are resolved only when that mod is loaded.
	 */
	public static KeyCounter read(MEStorage storage, long gameTime, @Nullable AEItemKey orderedItem) {
		return ModList.get().isLoaded("neoecoae")
				? Eco.read(storage, gameTime, orderedItem)
				: storage.getAvailableStacks();
	}

	private static final class Eco {
		static KeyCounter read(MEStorage storage, long gameTime, @Nullable AEItemKey orderedItem) {
			if (!(storage instanceof TerminalInventorySnapshot.Source)) {
				return storage.getAvailableStacks();
			}
			var listing = TerminalInventorySnapshot.sample(
					storage,
					gameTime,
					true,
					true,
					storage::getAvailableStacks).inventory();
			// Example: an ordered item stored as two stacks that differ only in components gives
			// two fuzzy matches, so the live listing is read instead of the snapshot.
			return orderedItem == null || listing.findFuzzy(orderedItem, FuzzyMode.IGNORE_ALL).size() <= 1
					? listing
					: storage.getAvailableStacks();
		}
	}
}
