// Stand-in for Minecraft's Ingredient: a test for the stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    /** The JSON form {"item": "<item id>"}: an ingredient of one registered item. */
    public static final Codec<Ingredient> CODEC = ResourceLocation.CODEC.fieldOf("item").codec().comapFlatMap(id -> {
        // This stub reads only the single-item object form; Minecraft's ingredient codec also
        // accepts a tag object and a list of alternatives.
        var item = BuiltInRegistries.ITEM.get(id);
        return item == null || item == Items.AIR ? DataResult.error(() -> "Unknown item: " + id) : DataResult.success(of(item));
    }, ingredient -> BuiltInRegistries.ITEM.getKey(ingredient.items[0].getItem()));
    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    /**
     * Empty stacks are kept as entries here, where Minecraft filters them out of the ingredient.
     */
    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).map(ItemStack::copy).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() {
        return items;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.length == 0) return stack.isEmpty();
        for (ItemStack item : items) if (stack.is(item.getItem())) return true;
        return false;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    public boolean isSimple() {
        return true;
    }

    public boolean isCustom() {
        return false;
    }
}
