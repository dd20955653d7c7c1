/*
 * Declares the sequence wireless hub's registry entries. A CompoundTag data component goes into
 * this class's own register, while a block, its BlockItem and its block entity type go into
 * ModContent's shared registers. register(bus) hooks only the component register onto the bus, and
 * bind() links the block to its block entity type once both entries exist.
 */
package com.zenrefen.molecularmanipulator.registry;

import com.zenrefen.molecularmanipulator.block.SequenceWirelessHubBlock;
import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sequence wireless hub registrations. */
public final class WirelessContent {
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "molecularmanipulator");

    /**
     * Saved through CompoundTag.CODEC and sent to clients through the compound-tag stream codec,
     * so a stack carrying it keeps and syncs its tag.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CompoundTag>> HUB_BINDING =
            COMPONENTS.register("sequence_wireless_binding", () -> DataComponentType.<CompoundTag>builder()
                    .persistent(CompoundTag.CODEC)
                    .networkSynchronized(ByteBufCodecs.COMPOUND_TAG)
                    .build());

    public static final DeferredBlock<SequenceWirelessHubBlock> HUB = ModContent.BLOCKS.register("sequence_wireless_hub",
            SequenceWirelessHubBlock::new);
    public static final DeferredItem<BlockItem> HUB_ITEM =
            ModContent.ITEMS.register("sequence_wireless_hub", () -> new BlockItem(HUB.get(), new Item.Properties()));
    /**
     * The supplier reads HUB.get(), so it can only run after the block has been registered, and
     * the type accepts that one block alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SequenceWirelessHubBlockEntity>> HUB_BE =
            ModContent.BLOCK_ENTITIES.register("sequence_wireless_hub", () -> BlockEntityType.Builder.of(
                    SequenceWirelessHubBlockEntity::new, new Block[]{HUB.get()}).build(null));

    private WirelessContent() {
    }

    /** Registers the hub's data components on the given bus. */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
    }

    /**
     * Both get() calls need their deferred entries to be registered already, so call this after
     * registration has run, not during static initialisation.
     */
    public static void bind() {
        HUB.get().setBlockEntity(SequenceWirelessHubBlockEntity.class, HUB_BE.get(), null, null);
    }
}
