// Stand-in for AE2's AEItems: the AE2 items the mod names, registered under the ae2 namespace.
package appeng.core.definitions;

import appeng.api.stacks.AEKeyType;
import appeng.items.storage.BasicStorageCell;
import appeng.items.tools.MemoryCardItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    public static final ItemDefinition<Item> WRAPPED_GENERIC_STACK = item("wrapped_generic_stack", new Item(new Item.Properties().stacksTo(1)));
    public static final ItemDefinition<Item> BLANK_PATTERN = item("blank_pattern", new Item(new Item.Properties()));
    /**
     * These patterns are plain items that decode nothing; AE2's are its encoded pattern items,
     * which decode into pattern details.
     */
    public static final ItemDefinition<Item> CRAFTING_PATTERN = item("crafting_pattern", new Item(new Item.Properties().stacksTo(1)));
    public static final ItemDefinition<Item> PROCESSING_PATTERN = item("processing_pattern", new Item(new Item.Properties().stacksTo(1)));
    public static final ItemDefinition<Item> SMITHING_TABLE_PATTERN = item("smithing_table_pattern", new Item(new Item.Properties().stacksTo(1)));
    public static final ItemDefinition<Item> VOID_CARD = item("void_card", new Item(new Item.Properties()));
    public static final ItemDefinition<MemoryCardItem> MEMORY_CARD = item("memory_card",
            new MemoryCardItem(new Item.Properties().stacksTo(1)));
    public static final ItemDefinition<BasicStorageCell> ITEM_CELL_1K = item("item_storage_cell_1k",
            new BasicStorageCell(new Item.Properties().stacksTo(1), 0.5, 1, 8, 63, AEKeyType.items()));

    private AEItems() {
    }

    private static <T extends Item> ItemDefinition<T> item(String name, T item) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ae2", name);
        Registry.register(BuiltInRegistries.ITEM, id, item);
        return new ItemDefinition<>(id, item);
    }
}
