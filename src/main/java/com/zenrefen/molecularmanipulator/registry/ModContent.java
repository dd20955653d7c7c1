/*
 * Declares the mod's blocks, items, block entity types, menus, recipe types and serializers as
 * deferred entries. It attaches the registers to the mod event bus and, once registration has run,
 * gives each machine block its block entity type and tick callback. Static fields initialize in
 * textual order when the class first loads, so every entry is queued before register(bus) attaches
 * the registers. Other classes such as SingularityContent reuse machine, blockEntity and the
 * registers from here. The helpers pair each block with a block item of the same id, and machines
 * also with a menu. bind only works after register has run and the registry events have fired.
 */
package com.zenrefen.molecularmanipulator.registry;

import appeng.blockentity.AEBaseBlockEntity;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.block.MachineBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationEngineCasingBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationEngineCoreBlock;
import com.zenrefen.molecularmanipulator.block.StarComputationObservationPortBlock;
import com.zenrefen.molecularmanipulator.block.StarOrreryFoundationBlock;
import com.zenrefen.molecularmanipulator.block.StarPositionAnchorBlock;
import com.zenrefen.molecularmanipulator.blockentity.AssemblerMatrixMolecularCoreBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPatternAssemblyBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MatterFabricationPortBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularAutoCrafterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.MolecularManipulatorBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.zenrefen.molecularmanipulator.crafting.MatterFabricationRecipe;
import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.item.BuildingTerminalItem;
import com.zenrefen.molecularmanipulator.item.FoldedBuildingPackageItem;
import com.zenrefen.molecularmanipulator.item.RecoveredPatternInputItem;
import com.zenrefen.molecularmanipulator.item.StarMarrowSeedItem;
import com.zenrefen.molecularmanipulator.menu.MatterFabricationMenu;
import com.zenrefen.molecularmanipulator.menu.MatterFabricationPatternAssemblyMenu;
import com.zenrefen.molecularmanipulator.menu.MatterFabricationPortMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularAutoCrafterMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularCenterMenu;
import com.zenrefen.molecularmanipulator.menu.MolecularManipulatorMenu;
import com.zenrefen.molecularmanipulator.menu.OmniComputationMenu;
import com.zenrefen.molecularmanipulator.recipelock.RecipeLockRecipe;
import com.zenrefen.molecularmanipulator.research.MatterResearchRecipe;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationUpgradeRecipe;
import com.zenrefen.molecularmanipulator.starcomputation.StarResearchNodeRecipe;
import com.zenrefen.molecularmanipulator.menu.StarComputationEngineMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The shared registers that the registry/*Content classes and the machines add their entries to. */
public final class ModContent {
	/**
	 * Each register collects entries while the static fields below initialize, and hands them to
	 * the game only after register(bus) attaches it to the mod event bus.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MolecularManipulator.MOD_ID);
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MolecularManipulator.MOD_ID);
	/**
	 * Block entity types land here through blockEntity, each under the same id as the block it is
	 * built for.
	 */
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MolecularManipulator.MOD_ID);
	/**
	 * Menus come from machine when it is given a menu supplier, plus the star computation engine
	 * menu registered directly further down.
	 */
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MolecularManipulator.MOD_ID);
	/**
	 * RecipeType::simple receives the registry id at registration, so each type is named by the id
	 * it is registered under, the same name its serializer uses.
	 */
	public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
			DeferredRegister.create(Registries.RECIPE_TYPE, MolecularManipulator.MOD_ID);
	public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
			DeferredRegister.create(Registries.RECIPE_SERIALIZER, MolecularManipulator.MOD_ID);

	/**
	 * A block field must stay above the block entity field that names it: static fields initialize
	 * in textual order, so naming a later field would pass null into blockEntity.
	 */
	public static final DeferredBlock<MachineBlock<MolecularCenterBlockEntity>> MOLECULAR_CENTER_CONTROLLER =
			machine("molecular_center_controller", "molecular_center", () -> MolecularCenterMenu.TYPE);
	/**
	 * Shares the controller's id, so the block and its block entity type carry the same name in
	 * two different registries.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MolecularCenterBlockEntity>> MOLECULAR_CENTER_CONTROLLER_BE =
			blockEntity("molecular_center_controller", MolecularCenterBlockEntity::new, MOLECULAR_CENTER_CONTROLLER);
	public static final DeferredBlock<MachineBlock<MatterFabricationBlockEntity>> MATTER_FABRICATION_CONTROLLER =
			machine("matter_fabrication_controller", "matter_fabrication", () -> MatterFabricationMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterFabricationBlockEntity>> MATTER_FABRICATION_CONTROLLER_BE =
			blockEntity("matter_fabrication_controller", MatterFabricationBlockEntity::new, MATTER_FABRICATION_CONTROLLER);
	/**
	 * The controllers register their menus under ids without the _controller suffix, while the
	 * port and pattern assembly reuse their block id as the menu id.
	 */
	public static final DeferredBlock<MachineBlock<MatterFabricationPortBlockEntity>> MATTER_FABRICATION_PORT =
			machine("matter_fabrication_port", "matter_fabrication_port", () -> MatterFabricationPortMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterFabricationPortBlockEntity>> MATTER_FABRICATION_PORT_BE =
			blockEntity("matter_fabrication_port", MatterFabricationPortBlockEntity::new, MATTER_FABRICATION_PORT);
	public static final DeferredBlock<MachineBlock<MatterFabricationPatternAssemblyBlockEntity>> MATTER_FABRICATION_PATTERN_ASSEMBLY =
			machine("matter_fabrication_pattern_assembly", "matter_fabrication_pattern_assembly",
					() -> MatterFabricationPatternAssemblyMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterFabricationPatternAssemblyBlockEntity>> MATTER_FABRICATION_PATTERN_ASSEMBLY_BE =
			blockEntity("matter_fabrication_pattern_assembly", MatterFabricationPatternAssemblyBlockEntity::new,
					MATTER_FABRICATION_PATTERN_ASSEMBLY);
	/**
	 * The menu id omni_computation differs from the block id omni_computation_core, so the menu's
	 * registry name does not match the block's.
	 */
	public static final DeferredBlock<MachineBlock<OmniComputationCoreBlockEntity>> OMNI_COMPUTATION_CORE =
			machine("omni_computation_core", "omni_computation", () -> OmniComputationMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OmniComputationCoreBlockEntity>> OMNI_COMPUTATION_CORE_BE =
			blockEntity("omni_computation_core", OmniComputationCoreBlockEntity::new, OMNI_COMPUTATION_CORE);
	public static final DeferredBlock<MachineBlock<MolecularManipulatorBlockEntity>> MOLECULAR_MANIPULATOR =
			machine("molecular_manipulator", "molecular_manipulator", () -> MolecularManipulatorMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MolecularManipulatorBlockEntity>> MOLECULAR_MANIPULATOR_BE =
			blockEntity("molecular_manipulator", MolecularManipulatorBlockEntity::new, MOLECULAR_MANIPULATOR);
	public static final DeferredBlock<MachineBlock<MolecularAutoCrafterBlockEntity>> MOLECULAR_AUTO_CRAFTER =
			machine("molecular_auto_crafter", "molecular_auto_crafter", () -> MolecularAutoCrafterMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MolecularAutoCrafterBlockEntity>> MOLECULAR_AUTO_CRAFTER_BE =
			blockEntity("molecular_auto_crafter", MolecularAutoCrafterBlockEntity::new, MOLECULAR_AUTO_CRAFTER);
	/**
	 * Passing null for both menu id and supplier registers only the block and its item; no menu
	 * entry is created, and MachineBlock receives a null menu supplier.
	 */
	public static final DeferredBlock<MachineBlock<AssemblerMatrixMolecularCoreBlockEntity>> ASSEMBLER_MATRIX_MOLECULAR_CORE =
			machine("assembler_matrix_molecular_core", null, null);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblerMatrixMolecularCoreBlockEntity>> ASSEMBLER_MATRIX_MOLECULAR_CORE_BE =
			blockEntity("assembler_matrix_molecular_core", AssemblerMatrixMolecularCoreBlockEntity::new,
					ASSEMBLER_MATRIX_MOLECULAR_CORE);

	/** Crystallized by the twin-singularity observation ring into star marrow seeds. */
	public static final DeferredItem<Item> PRIMORDIAL_CRYSTAL_CORE = ITEMS.registerSimpleItem("primordial_crystal_core");

	// Recipe types and their serializers; each JSON recipe's "type" names one of these serializers.
	public static final DeferredHolder<RecipeType<?>, RecipeType<StarResearchNodeRecipe>> STAR_RESEARCH_RECIPE_TYPE =
			RECIPE_TYPES.register("star_research_node", RecipeType::simple);
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<StarResearchNodeRecipe>> STAR_RESEARCH_RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("star_research_node", StarResearchNodeRecipe.Serializer::new);
	public static final DeferredHolder<RecipeType<?>, RecipeType<StarComputationUpgradeRecipe>> STAR_ORRERY_UPGRADE_RECIPE_TYPE =
			RECIPE_TYPES.register("star_orrery_upgrade", RecipeType::simple);
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<StarComputationUpgradeRecipe>> STAR_ORRERY_UPGRADE_RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("star_orrery_upgrade", StarComputationUpgradeRecipe.Serializer::new);
	public static final DeferredHolder<RecipeType<?>, RecipeType<RecipeLockRecipe>> RECIPE_LOCK_RECIPE_TYPE =
			RECIPE_TYPES.register("recipe_lock", RecipeType::simple);
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RecipeLockRecipe>> RECIPE_LOCK_RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("recipe_lock", RecipeLockRecipe.Serializer::new);
	public static final DeferredHolder<RecipeType<?>, RecipeType<MatterResearchRecipe>> MATTER_RESEARCH_RECIPE_TYPE =
			RECIPE_TYPES.register("matter_research", RecipeType::simple);
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MatterResearchRecipe>> MATTER_RESEARCH_RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("matter_research", MatterResearchRecipe.Serializer::new);
	public static final DeferredHolder<RecipeType<?>, RecipeType<MatterFabricationRecipe>> MATTER_FABRICATION_RECIPE_TYPE =
			RECIPE_TYPES.register("matter_fabrication", RecipeType::simple);
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MatterFabricationRecipe>> MATTER_FABRICATION_RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("matter_fabrication", MatterFabricationRecipe.Serializer::new);
	/**
	 * Registered directly rather than through machine because this core is not a MachineBlock, so
	 * its item and menu need their own entries below.
	 */
	public static final DeferredBlock<StarComputationEngineCoreBlock> STAR_COMPUTATION_ENGINE_CORE =
			BLOCKS.register("star_computation_engine_core", StarComputationEngineCoreBlock::new);
	public static final DeferredItem<BlockItem> STAR_COMPUTATION_ENGINE_CORE_ITEM =
			ITEMS.registerSimpleBlockItem("star_computation_engine_core", STAR_COMPUTATION_ENGINE_CORE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StarComputationEngineCoreBlockEntity>> STAR_COMPUTATION_ENGINE_CORE_BE =
			blockEntity("star_computation_engine_core", StarComputationEngineCoreBlockEntity::new, STAR_COMPUTATION_ENGINE_CORE);
	/**
	 * The lambda reads StarComputationEngineMenu.TYPE only when the menu registry fires, not while
	 * these fields initialize.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<StarComputationEngineMenu>> STAR_COMPUTATION_ENGINE_MENU =
			MENUS.register("star_computation_engine", () -> StarComputationEngineMenu.TYPE);
	/**
	 * Casing, observation port and the two plinths are plain blocks with items and no block
	 * entity.
	 */
	public static final DeferredBlock<StarComputationEngineCasingBlock> STAR_COMPUTATION_ENGINE_CASING =
			blockWithItem("star_computation_engine_casing", StarComputationEngineCasingBlock::new);
	public static final DeferredBlock<StarComputationObservationPortBlock> STAR_COMPUTATION_OBSERVATION_PORT =
			blockWithItem("star_computation_observation_port", StarComputationObservationPortBlock::new);
	/**
	 * Both plinths use the same block class under different ids.
	 */
	public static final DeferredBlock<StarOrreryFoundationBlock> STAR_ORRERY_ENGRAVED_PLINTH =
			blockWithItem("star_orrery_engraved_plinth", StarOrreryFoundationBlock::new);
	public static final DeferredBlock<StarOrreryFoundationBlock> STAR_ORRERY_GILDED_PLINTH =
			blockWithItem("star_orrery_gilded_plinth", StarOrreryFoundationBlock::new);
	/**
	 * All three anchor tiers share one block class and the properties set in anchor.
	 */
	public static final DeferredBlock<StarPositionAnchorBlock> REFERENCE_STAR_POSITION_ANCHOR =
			anchor("reference_star_position_anchor");
	public static final DeferredBlock<StarPositionAnchorBlock> QUANTUM_STAR_POSITION_ANCHOR =
			anchor("quantum_star_position_anchor");
	public static final DeferredBlock<StarPositionAnchorBlock> TERMINAL_STAR_POSITION_ANCHOR =
			anchor("terminal_star_position_anchor");
	/** The star marrow seed moves a block along heavily damaged, damaged and flawed parent rock. */
	public static final DeferredBlock<Block> HEAVILY_DAMAGED_STAR_MARROW_PARENT_ROCK = parentRock("heavily_damaged_star_marrow_parent_rock");
	/**
	 * Only the flawed and flawless rocks get block items; the heavily damaged and damaged stages
	 * exist as blocks alone.
	 */
	public static final DeferredBlock<Block> DAMAGED_STAR_MARROW_PARENT_ROCK = parentRock("damaged_star_marrow_parent_rock");
	public static final DeferredBlock<Block> FLAWED_STAR_MARROW_PARENT_ROCK = parentRock("flawed_star_marrow_parent_rock");
	public static final DeferredItem<BlockItem> FLAWED_STAR_MARROW_PARENT_ROCK_ITEM =
			ITEMS.registerSimpleBlockItem("flawed_star_marrow_parent_rock", FLAWED_STAR_MARROW_PARENT_ROCK);
	/** The flawless rock's block states give the model the flawed rock shows while a lantern session runs. */
	public static final DeferredItem<BlockItem> FLAWLESS_STAR_MARROW_PARENT_ROCK_ITEM =
			ITEMS.registerSimpleBlockItem("flawless_star_marrow_parent_rock", parentRock("flawless_star_marrow_parent_rock"));
	/**
	 * Unlike the four items after it, the seed keeps the default stack size.
	 */
	public static final DeferredItem<StarMarrowSeedItem> STAR_MARROW_SEED =
			ITEMS.registerItem("star_marrow_seed", StarMarrowSeedItem::new, new Item.Properties());
	/**
	 * stacksTo(1) makes the package, terminal, disk and recovered pattern input each unstackable.
	 */
	public static final DeferredItem<FoldedBuildingPackageItem> FOLDED_BUILDING_PACKAGE =
			ITEMS.registerItem("folded_building_package", FoldedBuildingPackageItem::new, new Item.Properties().stacksTo(1));
	public static final DeferredItem<BuildingTerminalItem> BUILDING_ACCESS_TERMINAL =
			ITEMS.registerItem("building_access_terminal", BuildingTerminalItem::new, new Item.Properties().stacksTo(1));
	/**
	 * Built with the plain Item constructor, so it has no behaviour of its own beyond existing as
	 * an item.
	 */
	public static final DeferredItem<Item> CREATIVE_STAR_SIGNAL_DISK =
			ITEMS.registerItem("creative_star_signal_disk", Item::new, new Item.Properties().stacksTo(1));
	public static final DeferredItem<RecoveredPatternInputItem> RECOVERED_PATTERN_INPUT =
			ITEMS.registerItem("recovered_pattern_input", RecoveredPatternInputItem::new, new Item.Properties().stacksTo(1));

	private ModContent() {
	}

	/**
	 * Must run once, before the registry events fire. Calling this static method loads the class
	 * first, so every field entry above is queued before the registers attach.
	 */
	public static void register(IEventBus bus) {
		// Entries from other classes, such as SingularityContent, join these same registers and
		// must be queued before the registry events fire.
		BLOCKS.register(bus);
		ITEMS.register(bus);
		BLOCK_ENTITIES.register(bus);
		MENUS.register(bus);
		RECIPE_TYPES.register(bus);
		RECIPE_SERIALIZERS.register(bus);
	}

	/**
	 * Call only after registration has finished: the blocks learn their block entity types here.
	 */
	public static void bind() {
		// Where a lambda is given as the last argument, it only forwards to that block entity's
		// serverTick.
		MOLECULAR_CENTER_CONTROLLER.get().setBlockEntity(MolecularCenterBlockEntity.class, MOLECULAR_CENTER_CONTROLLER_BE.get(), null,
				(level, pos, state, controller) -> controller.serverTick());
		MATTER_FABRICATION_CONTROLLER.get().setBlockEntity(MatterFabricationBlockEntity.class, MATTER_FABRICATION_CONTROLLER_BE.get(), null,
				(level, pos, state, controller) -> controller.serverTick());
		// Port, pattern assembly, manipulator and assembler core pass null for the last argument,
		// so no tick callback is bound for them here.
		MATTER_FABRICATION_PORT.get().setBlockEntity(MatterFabricationPortBlockEntity.class, MATTER_FABRICATION_PORT_BE.get(), null, null);
		MATTER_FABRICATION_PATTERN_ASSEMBLY.get().setBlockEntity(MatterFabricationPatternAssemblyBlockEntity.class,
				MATTER_FABRICATION_PATTERN_ASSEMBLY_BE.get(), null, null);
		OMNI_COMPUTATION_CORE.get().setBlockEntity(OmniComputationCoreBlockEntity.class, OMNI_COMPUTATION_CORE_BE.get(), null,
				(level, pos, state, core) -> core.serverTick());
		MOLECULAR_MANIPULATOR.get().setBlockEntity(MolecularManipulatorBlockEntity.class, MOLECULAR_MANIPULATOR_BE.get(), null, null);
		MOLECULAR_AUTO_CRAFTER.get().setBlockEntity(MolecularAutoCrafterBlockEntity.class, MOLECULAR_AUTO_CRAFTER_BE.get(), null,
				(level, pos, state, crafter) -> crafter.serverTick());
		ASSEMBLER_MATRIX_MOLECULAR_CORE.get().setBlockEntity(AssemblerMatrixMolecularCoreBlockEntity.class,
				ASSEMBLER_MATRIX_MOLECULAR_CORE_BE.get(), null, null);
		// Bound like the machines although this core is not created through machine.
		STAR_COMPUTATION_ENGINE_CORE.get().setBlockEntity(StarComputationEngineCoreBlockEntity.class,
				STAR_COMPUTATION_ENGINE_CORE_BE.get(), null, (level, pos, state, core) -> core.serverTick());
	}

	/** A machine block with its item and, when it has one, its menu type. */
	static <T extends AEBaseBlockEntity> DeferredBlock<MachineBlock<T>> machine(String id, String menuId,
			Supplier<? extends MenuType<?>> menu) {
		// The block is constructed only when the block registry fires, and it receives the menu
		// supplier itself rather than a resolved MenuType.
		DeferredBlock<MachineBlock<T>> block = BLOCKS.register(id, () -> new MachineBlock<>(menu));
		// The item reuses the block id, so every machine has a block item of the same name.
		ITEMS.registerSimpleBlockItem(id, block);
		// menuId is used only when menu is non-null; a null menu leaves it unread, as for the
		// assembler matrix core.
		if (menu != null) MENUS.register(menuId, menu);
		return block;
	}

	/**
	 * Used for blocks without a block entity or menu: it registers the block and an item under the
	 * same id.
	 */
	private static <B extends Block> DeferredBlock<B> blockWithItem(String id,
			Supplier<B> block) {
		DeferredBlock<B> registered = BLOCKS.register(id, block);
		ITEMS.registerSimpleBlockItem(id, registered);
		return registered;
	}

	private static DeferredBlock<StarPositionAnchorBlock> anchor(String id) {
		// Hardness 2.2 and blast resistance 11; noOcclusion stops the anchor from culling the
		// faces of neighbouring blocks.
		return blockWithItem(id, () -> new StarPositionAnchorBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F)
				.sound(SoundType.METAL).noOcclusion()));
	}

	static DeferredBlock<Block> parentRock(String id) {
		// The single-argument strength sets hardness and blast resistance both to 1.5; no item is
		// registered here, so callers add one when the rock needs it.
		return BLOCKS.registerSimpleBlock(id, BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.AMETHYST));
	}

	static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> blockEntity(String id,
			BlockEntityType.BlockEntitySupplier<T> factory, DeferredBlock<?> block) {
		// block.get() runs inside the supplier, so the block is resolved only when block entity
		// types register, after the block registry is filled; build(null) gives the type no
		// data-fixer type.
		return BLOCK_ENTITIES.register(id, () -> BlockEntityType.Builder.<T>of(factory, block.get()).build(null));
	}
}
