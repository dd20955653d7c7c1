// Stand-in for AE2's MemoryCardItem: the memory card, whose settings and source name are item components.
package appeng.items.tools;

import appeng.api.ids.AEComponents;
import appeng.api.implementations.items.IMemoryCard;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MemoryCardItem extends Item implements IMemoryCard {
    public MemoryCardItem(Properties properties) {
        super(properties);
    }

    /** Forgets the copied settings and where they came from. */
    public static void clearCard(ItemStack stack) {
        stack.remove(AEComponents.EXPORTED_SETTINGS_SOURCE);
        stack.remove(DataComponents.CUSTOM_DATA);
    }
}
