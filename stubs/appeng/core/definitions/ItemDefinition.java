// Stand-in for AE2's ItemDefinition: an AE2 item with its id.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemDefinition<T extends Item> implements ItemLike {
    private final ResourceLocation id;
    /**
     * Holds the item itself, whereas AE2 keeps a deferred registry holder here.
     */
    private final T item;

    public ItemDefinition(ResourceLocation id, T item) {
        this.id = id;
        this.item = item;
    }

    public ResourceLocation id() {
        return id;
    }

    public T get() {
        return item;
    }

    @Override
    public T asItem() {
        return item;
    }

    public ItemStack stack() {
        return stack(1);
    }

    public ItemStack stack(int count) {
        return new ItemStack(item, count);
    }

    public boolean is(ItemStack stack) {
        return stack.is(item);
    }
}
