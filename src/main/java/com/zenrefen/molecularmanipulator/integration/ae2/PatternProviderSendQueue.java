/*
 * Lets a pattern provider report pending sends per side and run a push inside its own guard.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;

import java.util.function.BooleanSupplier;

import net.minecraft.core.Direction;

public interface PatternProviderSendQueue {
	boolean omniDispatch$hasPendingSend(Direction side);

	boolean omniDispatch$withSingleGuard(ICraftingService source, BooleanSupplier push);

	static boolean withSingleGuard(
			ICraftingProvider provider,
			ICraftingService source,
			BooleanSupplier push) {
		// Providers that do not implement the interface run the push directly, without any guard.
		return provider instanceof PatternProviderSendQueue queue
				? queue.omniDispatch$withSingleGuard(source, push)
				: push.getAsBoolean();
	}
}
