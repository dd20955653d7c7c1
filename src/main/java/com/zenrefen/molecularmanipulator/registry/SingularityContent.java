/*
 * Adds the Event Horizon Singularity hub, its block entity type and menu, and a plain collection
 * node block with its item, all to the registers in ModContent. Nothing is queued until this class
 * initializes, so a caller must touch it while the registers are still open. bind must run
 * afterwards to give the hub its type and a tick callback that forwards to serverTick.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.block.MachineBlock;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.menu.SingularityMenu;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The Event Horizon Singularity hub and its collection node. */
public final class SingularityContent {
	public static final DeferredBlock<MachineBlock<SingularityBlockEntity>> SINGULARITY =
			ModContent.machine("singularity_hub", "singularity", () -> SingularityMenu.TYPE);
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SingularityBlockEntity>> SINGULARITY_BE =
			ModContent.blockEntity("singularity_hub", SingularityBlockEntity::new, SINGULARITY);
	/**
	 * No block entity: the node is a plain block with the anchors' strength values and metal
	 * sound, but without noOcclusion.
	 */
	public static final DeferredBlock<Block> COLLECTION_NODE = ModContent.BLOCKS.registerSimpleBlock("singularity_collection_node",
			BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));

	static {
		// This block runs after the field initializer above it, so COLLECTION_NODE is already set
		// when its item is queued.
		ModContent.ITEMS.registerSimpleBlockItem("singularity_collection_node", COLLECTION_NODE);
	}

	private SingularityContent() {
	}

	/** Loads the class, so its entries join the registers before registration. */
	public static void init() {
	}

	/**
	 * Call only after registration has finished: the hub learns its block entity type here.
	 */
	public static void bind() {
		SINGULARITY.get().setBlockEntity(SingularityBlockEntity.class, SINGULARITY_BE.get(), null,
				(level, pos, state, hub) -> hub.serverTick());
	}
}
