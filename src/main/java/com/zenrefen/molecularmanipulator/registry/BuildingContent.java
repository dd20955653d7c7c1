/*
 * Registers the folding assembler block with its block item and block entity type, a single-stack
 * calibrator item and the terminal menu type, all through the shared ModContent registers as
 * holders that are filled when each registry is populated. init() does nothing itself, but calling
 * it loads the class so these static registrations run. bind() links the block to its block entity
 * type once both holders are bound.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.block.FoldingAssemblerBlock;
import com.zenrefen.molecularmanipulator.blockentity.FoldingAssemblerBlockEntity;
import com.zenrefen.molecularmanipulator.item.StarChartCalibratorItem;
import com.zenrefen.molecularmanipulator.menu.BuildingTerminalMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class BuildingContent {
	public static final DeferredBlock<FoldingAssemblerBlock> ASSEMBLER =
			ModContent.BLOCKS.register("folding_assembler", FoldingAssemblerBlock::new);
	/**
	 * The supplier calls ASSEMBLER.get(), which works because items are registered after blocks,
	 * so the block holder is already bound.
	 */
	public static final DeferredItem<BlockItem> ASSEMBLER_ITEM =
			ModContent.ITEMS.register("folding_assembler", () -> new BlockItem(ASSEMBLER.get(), new Item.Properties()));
	public static final DeferredItem<StarChartCalibratorItem> CALIBRATOR =
			ModContent.ITEMS.register("star_chart_calibrator", () -> new StarChartCalibratorItem(new Item.Properties().stacksTo(1)));
	/**
	 * build(null) supplies no data-fixer type, and the assembler block is the only valid block for
	 * this type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FoldingAssemblerBlockEntity>> ASSEMBLER_BE =
			ModContent.BLOCK_ENTITIES.register("folding_assembler",
					() -> BlockEntityType.Builder.of(FoldingAssemblerBlockEntity::new, ASSEMBLER.get()).build(null));
	public static final DeferredHolder<MenuType<?>, MenuType<BuildingTerminalMenu>> TERMINAL_MENU =
			ModContent.MENUS.register("building_access_terminal", () -> BuildingTerminalMenu.TYPE);

	private BuildingContent() {
	}

	public static void init() {
	}

	/**
	 * get() on an unbound holder throws, so this must run after registration. The lambda calls
	 * serverTick on the assembler it receives.
	 */
	public static void bind() {
		ASSEMBLER.get().setBlockEntity(FoldingAssemblerBlockEntity.class, ASSEMBLER_BE.get(), null,
				(level, pos, state, assembler) -> assembler.serverTick());
	}
}
