/*
 * Registers End warp content: the warp pad and coordinate inscription blocks with their items, the
 * warp pad block entity type, and the worldgen types for the End warp ruin. Those worldgen types
 * are the ruin's structure type, its template piece type and a fixed structure placement type.
 * Blocks, items and the block entity go through the shared ModContent registers. The three
 * worldgen registers live here and are attached to the mod bus only by register(bus), which must
 * run once during mod setup. init() just loads the class so the static registrations run.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.block.EndWarpPadBlock;
import com.zenrefen.molecularmanipulator.block.WarpCoordinateInscriptionBlock;
import com.zenrefen.molecularmanipulator.blockentity.EndWarpPadBlockEntity;
import com.zenrefen.molecularmanipulator.item.EndWarpPadItem;
import com.zenrefen.molecularmanipulator.world.EndWarpRuinStructure;
import com.zenrefen.molecularmanipulator.world.EndWarpTemplatePiece;
import com.zenrefen.molecularmanipulator.world.FixedStructurePlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WarpContent {
	private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_TYPE, "molecularmanipulator");
	private static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
			DeferredRegister.create(Registries.STRUCTURE_PIECE, "molecularmanipulator");
	private static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENTS =
			DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "molecularmanipulator");

	public static final DeferredBlock<EndWarpPadBlock> WARP_PAD =
			ModContent.BLOCKS.register("end_warp_pad", EndWarpPadBlock::new);
	/**
	 * The field is typed as BlockItem but holds an EndWarpPadItem, so callers that need the
	 * subclass must cast.
	 */
	public static final DeferredItem<BlockItem> WARP_PAD_ITEM = ModContent.ITEMS.register("end_warp_pad",
			() -> new EndWarpPadItem(WARP_PAD.get(), new Item.Properties()));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EndWarpPadBlockEntity>> WARP_PAD_BE =
			ModContent.BLOCK_ENTITIES.register("end_warp_pad",
					() -> BlockEntityType.Builder.of(EndWarpPadBlockEntity::new, WARP_PAD.get()).build(null));
	/**
	 * The block copies every property of vanilla End stone bricks, so it breaks and sounds like
	 * them.
	 */
	public static final DeferredBlock<WarpCoordinateInscriptionBlock> COORDINATE_INSCRIPTION =
			ModContent.BLOCKS.register("warp_coordinate_inscription",
					() -> new WarpCoordinateInscriptionBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.END_STONE_BRICKS)));
	public static final DeferredItem<BlockItem> COORDINATE_INSCRIPTION_ITEM = ModContent.ITEMS.register("warp_coordinate_inscription",
			() -> new BlockItem(COORDINATE_INSCRIPTION.get(), new Item.Properties()));
	public static final DeferredHolder<StructureType<?>, StructureType<EndWarpRuinStructure>> RUIN_STRUCTURE_TYPE =
			STRUCTURE_TYPES.register("end_warp_ruin", () -> () -> EndWarpRuinStructure.CODEC);
	/**
	 * The cast selects the template-based piece type, so a saved ruin piece is rebuilt through the
	 * EndWarpTemplatePiece constructor that takes the template manager and the saved tag.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType> RUIN_PIECE_TYPE =
			STRUCTURE_PIECES.register("end_warp_ruin", () -> (StructurePieceType.StructureTemplateType) EndWarpTemplatePiece::new);
	/**
	 * This registers the placement type under the name "fixed". The inner lambda is the placement
	 * type itself and only returns FixedStructurePlacement's codec, so structure-set data can
	 * select this placement by id.
	 */
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<FixedStructurePlacement>> FIXED_PLACEMENT =
			STRUCTURE_PLACEMENTS.register("fixed", () -> () -> FixedStructurePlacement.CODEC);

	private WarpContent() {
	}

	public static void init() {
	}

	/**
	 * Without this call none of the three worldgen holders bind, and get() on any of them would
	 * throw.
	 */
	public static void register(IEventBus bus) {
		STRUCTURE_TYPES.register(bus);
		STRUCTURE_PIECES.register(bus);
		STRUCTURE_PLACEMENTS.register(bus);
	}
}
