// Stand-in for Minecraft's RecipeType: a recipe category registered by id.
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;

public interface RecipeType<T> {
    static <T> RecipeType<T> simple(net.minecraft.resources.ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }

    default String name() {
        return String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(this));
    }
}
