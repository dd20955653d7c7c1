/*
 * Registers the observation-ring content. Its power interface, platform and two cradle blocks,
 * with their items and block entity types, go through the shared ModContent registers. Its
 * structure type, structure piece type and effects entity type go through registers kept in this
 * class. register(bus) must be called once during mod setup: it queues aliases that map each
 * earlier high_energy_lab or end_high_energy_lab id to the current one, attaches the three local
 * registers to the mod bus, and hooks a server-start listener that aliases the datapack structure
 * and structure-set ids. bindBlockEntity() runs later, after the holders are bound.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.block.HighEnergyLabCradleBlock;
import com.zenrefen.molecularmanipulator.block.HighEnergyLabPlatformBlock;
import com.zenrefen.molecularmanipulator.block.HighEnergyLabPowerInterfaceBlock;
import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabCradleBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabPowerInterfaceBlockEntity;
import com.zenrefen.molecularmanipulator.entity.HighEnergyLabEffectsEntity;
import com.zenrefen.molecularmanipulator.world.HighEnergyLabPiece;
import com.zenrefen.molecularmanipulator.world.HighEnergyLabStructure;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HighEnergyLabContent {
	/**
	 * Its path is the base for the structure and piece names below and the target of the
	 * renamed-id aliases.
	 */
	public static final ResourceLocation ID = MolecularManipulator.id("twin_singularity_observation_ring");

	public static final DeferredBlock<HighEnergyLabPowerInterfaceBlock> POWER_INTERFACE =
			ModContent.BLOCKS.register("twin_singularity_observation_ring_power_interface", HighEnergyLabPowerInterfaceBlock::new);
	public static final DeferredItem<BlockItem> POWER_INTERFACE_ITEM = ModContent.ITEMS.register(
			"twin_singularity_observation_ring_power_interface", () -> new BlockItem(POWER_INTERFACE.get(), new Item.Properties()));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HighEnergyLabPowerInterfaceBlockEntity>> POWER_INTERFACE_BE =
			ModContent.BLOCK_ENTITIES.register("twin_singularity_observation_ring_power_interface",
					() -> BlockEntityType.Builder.of(HighEnergyLabPowerInterfaceBlockEntity::new, POWER_INTERFACE.get()).build(null));
	/**
	 * The platform has hardness 5 and blast resistance 1200, and it drops only when broken with
	 * the correct tool.
	 */
	public static final DeferredBlock<HighEnergyLabPlatformBlock> PLATFORM =
			ModContent.BLOCKS.register("twin_singularity_observation_ring_platform", () -> new HighEnergyLabPlatformBlock(
					BlockBehaviour.Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.STONE)));
	/**
	 * Both cradles use the same class and properties. Only the final boolean differs: true here
	 * and false for the output cradle.
	 */
	public static final DeferredBlock<HighEnergyLabCradleBlock> INPUT_CRADLE =
			ModContent.BLOCKS.register("twin_singularity_observation_ring_input_cradle", () -> new HighEnergyLabCradleBlock(
					BlockBehaviour.Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.METAL), true));
	public static final DeferredBlock<HighEnergyLabCradleBlock> OUTPUT_CRADLE =
			ModContent.BLOCKS.register("twin_singularity_observation_ring_output_cradle", () -> new HighEnergyLabCradleBlock(
					BlockBehaviour.Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.METAL), false));
	/**
	 * One block entity type serves both cradle blocks, so they share one id and one alias.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HighEnergyLabCradleBlockEntity>> CRADLE_BE =
			ModContent.BLOCK_ENTITIES.register("twin_singularity_observation_ring_cradle",
					() -> BlockEntityType.Builder.of(HighEnergyLabCradleBlockEntity::new, INPUT_CRADLE.get(), OUTPUT_CRADLE.get()).build(null));
	public static final DeferredItem<BlockItem> PLATFORM_ITEM = ModContent.ITEMS.register("twin_singularity_observation_ring_platform",
			() -> new BlockItem(PLATFORM.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> INPUT_CRADLE_ITEM =
			ModContent.ITEMS.register("twin_singularity_observation_ring_input_cradle", () -> new BlockItem(INPUT_CRADLE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> OUTPUT_CRADLE_ITEM =
			ModContent.ITEMS.register("twin_singularity_observation_ring_output_cradle", () -> new BlockItem(OUTPUT_CRADLE.get(), new Item.Properties()));

	/**
	 * These registers are kept here rather than in ModContent, so register(bus) must attach them
	 * or the structure and piece holders never bind.
	 */
	private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_TYPE, "molecularmanipulator");
	private static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
			DeferredRegister.create(Registries.STRUCTURE_PIECE, "molecularmanipulator");
	/**
	 * The inner lambda is the StructureType itself, and its only job is to return the structure
	 * codec.
	 */
	public static final DeferredHolder<StructureType<?>, StructureType<HighEnergyLabStructure>> STRUCTURE_TYPE =
			STRUCTURE_TYPES.register(ID.getPath(), () -> () -> HighEnergyLabStructure.CODEC);
	/**
	 * The cast selects the template-based piece type, so a saved piece is loaded through the
	 * HighEnergyLabPiece constructor that takes the template manager and the saved tag.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType> STRUCTURE_PIECE =
			STRUCTURE_PIECES.register(ID.getPath(), () -> (StructurePieceType.StructureTemplateType) HighEnergyLabPiece::new);

	private static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "molecularmanipulator");
	/**
	 * This is a 1x1 misc entity that fire does not harm. Clients track it within 16 chunks, and
	 * its position updates are sent every 20 ticks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HighEnergyLabEffectsEntity>> EFFECTS =
			ENTITIES.register("twin_singularity_observation_ring_effects", () -> EntityType.Builder
					.of(HighEnergyLabEffectsEntity::new, MobCategory.MISC)
					.sized(1.0F, 1.0F)
					.fireImmune()
					.clientTrackingRange(16)
					.updateInterval(20)
					.build("molecularmanipulator:twin_singularity_observation_ring_effects"));

	private HighEnergyLabContent() {
	}

	/**
	 * get() on an unbound holder throws, so this must run after registration. The lambda calls
	 * serverTick on the power interface it receives.
	 */
	public static void bindBlockEntity() {
		POWER_INTERFACE.get().setBlockEntity(HighEnergyLabPowerInterfaceBlockEntity.class, POWER_INTERFACE_BE.get(), null,
				(level, pos, state, inlet) -> inlet.serverTick());
	}

	public static void init() {
	}

	public static void register(IEventBus bus) {
		// For example, part "platform" maps the old high_energy_lab_platform to ID's path plus
		// "_platform". That joined name must equal a name registered above, or the alias points at
		// nothing.
		for (String part : new String[] {"power_interface", "platform", "input_cradle", "output_cradle"}) {
			ResourceLocation oldId = MolecularManipulator.id("high_energy_lab_" + part);
			ResourceLocation newId = MolecularManipulator.id(ID.getPath() + "_" + part);
			ModContent.BLOCKS.addAlias(oldId, newId);
			ModContent.ITEMS.addAlias(oldId, newId);
		}
		// The two cradles shared one old block entity id and still share one type, so block entity
		// aliases are listed per type rather than per part.
		ModContent.BLOCK_ENTITIES.addAlias(MolecularManipulator.id("high_energy_lab_power_interface"), POWER_INTERFACE_BE.getId());
		ModContent.BLOCK_ENTITIES.addAlias(MolecularManipulator.id("high_energy_lab_cradle"), CRADLE_BE.getId());
		ENTITIES.addAlias(MolecularManipulator.id("high_energy_lab_effects"), EFFECTS.getId());
		// Structure types and piece types both used the old id end_high_energy_lab, but in
		// separate registries, so each needs its own alias.
		STRUCTURE_TYPES.addAlias(MolecularManipulator.id("end_high_energy_lab"), ID);
		STRUCTURE_PIECES.addAlias(MolecularManipulator.id("end_high_energy_lab"), ID);
		// The aliases are queued before these registers join the bus, so they are in place when
		// registration applies them.
		STRUCTURE_TYPES.register(bus);
		STRUCTURE_PIECES.register(bus);
		ENTITIES.register(bus);
		// The listener goes on the game event bus, not the mod bus passed in, because
		// ServerAboutToStartEvent is a server lifecycle event.
		NeoForge.EVENT_BUS.addListener(HighEnergyLabContent::aliasSavedStructures);
	}

	/**
	 * Structures and structure sets come from datapacks rather than deferred registers, so their
	 * aliases can only be added on the live server registries. This runs at every server start,
	 * before levels load, so saved data that names the old ids resolves to the renamed entries.
	 * registryOrThrow throws if either registry is absent.
	 */
	private static void aliasSavedStructures(ServerAboutToStartEvent event) {
		RegistryAccess.Frozen registries = event.getServer().registryAccess();
		registries.registryOrThrow(Registries.STRUCTURE).addAlias(MolecularManipulator.id("end_high_energy_lab"), ID);
		registries.registryOrThrow(Registries.STRUCTURE_SET).addAlias(
				MolecularManipulator.id("end_high_energy_labs"),
				MolecularManipulator.id("twin_singularity_observation_rings"));
	}
}
