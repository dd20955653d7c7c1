/*
 * Registers the star sea calculation mainframe block, a single-stack mainframe item and the
 * mainframe's block entity type. All three use the one ID string, so the entries share a name
 * across the block, item and block entity registries. init() has no body, but calling it loads the
 * class, which runs these static registrations.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;
import com.zenrefen.molecularmanipulator.blockentity.StarSeaCalculationMainframeBlockEntity;
import com.zenrefen.molecularmanipulator.item.StarSeaCalculationMainframeItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class StarSeaCalculationContent {
	public static final String ID = "star_sea_calculation_mainframe";

	public static final DeferredBlock<StarSeaCalculationMainframeBlock> BLOCK = ModContent.BLOCKS.register(ID, StarSeaCalculationMainframeBlock::new);
	public static final DeferredItem<StarSeaCalculationMainframeItem> ITEM = ModContent.ITEMS.register(ID,
			() -> new StarSeaCalculationMainframeItem(BLOCK.get(), new Item.Properties().stacksTo(1)));
	/**
	 * This block is the only valid block for the type, and build(null) supplies no data-fixer
	 * type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StarSeaCalculationMainframeBlockEntity>> BLOCK_ENTITY =
			ModContent.BLOCK_ENTITIES.register(ID,
					() -> BlockEntityType.Builder.of(StarSeaCalculationMainframeBlockEntity::new, BLOCK.get()).build(null));

	private StarSeaCalculationContent() {
	}

	public static void init() {
	}
}
