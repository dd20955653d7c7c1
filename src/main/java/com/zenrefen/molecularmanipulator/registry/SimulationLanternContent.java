/*
 * Registers the simulation lantern block, its single-stack item and its block entity type. The
 * lantern's lit flag is kept in the item stack's block-state component, so a stack carries the
 * state the placed block takes. init() loads the class, which runs the registrations, and also
 * aliases the old green_fire_lantern id to all three entries. The static helpers test, read and
 * write that flag.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.block.SimulationLanternBlock;
import com.zenrefen.molecularmanipulator.blockentity.SimulationLanternBlockEntity;
import com.zenrefen.molecularmanipulator.item.SimulationLanternItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class SimulationLanternContent {
	public static final DeferredBlock<SimulationLanternBlock> LANTERN =
			ModContent.BLOCKS.register("simulation_lantern", SimulationLanternBlock::new);
	public static final DeferredItem<SimulationLanternItem> ITEM = ModContent.ITEMS.register("simulation_lantern",
			() -> new SimulationLanternItem(LANTERN.get(), new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SimulationLanternBlockEntity>> BLOCK_ENTITY =
			ModContent.BLOCK_ENTITIES.register("simulation_lantern",
					() -> BlockEntityType.Builder.of(SimulationLanternBlockEntity::new, LANTERN.get()).build(null));

	private SimulationLanternContent() {
	}

	public static void init() {
		// The same old id is aliased in three registries because the block, item and block entity
		// all shared that one name.
		ResourceLocation oldId = MolecularManipulator.id("green_fire_lantern");
		ModContent.BLOCKS.addAlias(oldId, LANTERN.getId());
		ModContent.ITEMS.addAlias(oldId, ITEM.getId());
		ModContent.BLOCK_ENTITIES.addAlias(oldId, BLOCK_ENTITY.getId());
	}

	public static boolean isLantern(ItemStack stack) {
		return stack.is(ITEM.get());
	}

	/**
	 * A missing component or a missing LIT entry yields null, which is not FALSE, so such a stack
	 * counts as lit. Only an explicit false reads as unlit, and a non-lantern stack is always
	 * unlit.
	 */
	public static boolean isLit(ItemStack stack) {
		return isLantern(stack) && !Boolean.FALSE.equals(
				stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).get(SimulationLanternBlock.LIT));
	}

	/**
	 * with() returns a copy holding the new value, so any other stored properties are kept. This
	 * method does not check that the stack is a lantern.
	 */
	public static void setLit(ItemStack stack, boolean lit) {
		stack.set(DataComponents.BLOCK_STATE, stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
				.with(SimulationLanternBlock.LIT, lit));
	}

	public static ItemStack stack(boolean lit) {
		ItemStack stack = new ItemStack(ITEM.get());
		setLit(stack, lit);
		return stack;
	}
}
