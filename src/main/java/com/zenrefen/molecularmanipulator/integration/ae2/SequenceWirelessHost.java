package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.me.helpers.IGridConnectedBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** A machine which owns one Sequence wireless connection. */
public interface SequenceWirelessHost extends IGridConnectedBlockEntity {
	BlockEntity getBlockEntity();

	SequenceWirelessLink getWirelessLink();

	/**
	 * Called after the wireless link is bound or cleared, to apply the change.
	 */
	void refreshRemoteConnection();
}
